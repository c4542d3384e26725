package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import com.syvonix.lib.applet.main.host.Host
import java.io.File

/**
 * Source files of an applet whose packages are kept packed (ftpkg) rather than unzipped: a file
 * is taken out of the package into the applet's source directory the first time it is needed.
 */
object HostMessenger {

    /**
     * The file at [path] (relative to the applet's source directory, or absolute inside it) in
     * the source directory. When it is not there yet, it is read from the first of the applet's
     * ftpkg packages that holds it and written there. The returned file does not exist when no
     * package holds it.
     */
    @JvmStatic
    fun getSourceFile(host: Host, path: String): File {
        val context = host.activity
        val sourcePath = host.appConfig.getMiniAppSourcePath(context)
        val relativePath = path.removePrefix(sourcePath).removePrefix("/")
        val file = File(sourcePath, relativePath)
        if (file.exists()) {
            return file
        }
        val appInfo = host.finAppInfo
        appInfo.packages?.forEach { pack ->
            if (!AppUtils.isFtpkgPackageExists(context, appInfo, pack)) {
                return@forEach
            }
            val appletDir = AppUtils.getAppletVersionDir(
                context,
                appInfo.finStoreConfig.storeName,
                appInfo.appId,
                appInfo.appType,
                appInfo.appVersion,
                appInfo.md5
            )
            val handle = AppletCacheStore.getHandle(File(appletDir, "${pack.name}.ftpkg.z").absolutePath)
            if (handle == 0L) {
                return@forEach
            }
            val bytes = AppletCacheStore.readFileFromPackage(handle, relativePath) ?: return@forEach
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            return file
        }
        return file
    }
}
