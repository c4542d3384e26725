package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.io.File

/**
 * Files of the applet package itself (its source directory), as the file APIs see them: a path
 * that is not a finfile:// path names a file of the package.
 */
object StreamLoadUtil {

    /** The package-relative form of [path], or null when [path] is a finfile:// or disk path. */
    @JvmStatic
    fun getRelativePath(context: Context, path: String, appConfig: AppConfig): String? {
        if (path.isEmpty() || path.startsWith("finfile://")) return null
        val sourcePath = appConfig.getMiniAppSourcePath(context)
        if (path.startsWith(sourcePath)) return path.removePrefix(sourcePath)
        if (File(path).isAbsolute && File(path).exists()) return null
        return path.removePrefix("/")
    }

    /** The disk path of the package file [relativePath], or null when the package has none. */
    @JvmStatic
    fun getPackageFilePath(host: Host, relativePath: String): String? {
        val file = host.appConfig.getMiniAppSourcePendingFile(host.activity, relativePath)
        return file.takeIf { it.exists() }?.absolutePath
    }

    /**
     * The package entry at [path] as JSON text: a directory is {"files": {name: entry, ...}}, a
     * file is {"size": bytes}. Null when the package has no such entry.
     */
    @JvmStatic
    fun getPackageFileInfo(host: Host, path: String): String? {
        val relativePath = getRelativePath(host.activity, path, host.appConfig) ?: return null
        val localPath = getPackageFilePath(host, relativePath) ?: return null
        return entryOf(File(localPath)).toString()
    }

    private fun entryOf(file: File): JSONObject {
        if (!file.isDirectory) return JSONObject().put("size", file.length())
        val files = JSONObject()
        file.listFiles()?.forEach { files.put(it.name, entryOf(it)) }
        return JSONObject().put("files", files)
    }
}
