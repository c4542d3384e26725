package com.syvonix.lib.applet.modules.framework

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.JarClient
import com.syvonix.lib.applet.utils.UnzipCallback
import java.io.File

/**
 * The installed framework of each store: its version (in preferences), its info (the store's
 * framework_info.json) and its unzipped files (<store>/framework/<version>).
 */
object FrameworkStorage {

    private const val TAG = "FrameworkStorage"
    private const val PREFS = "framework_storage"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The version installed for the store, or null when none is.
     */
    fun getFrameworkVersion(context: Context, storeName: String): String? {
        return prefs(context).getString(storeName + "_version", null)
    }

    /**
     * Records the installed version; a non-null sequence is recorded with it.
     */
    fun updateFrameworkVersion(context: Context, storeName: String, version: String, sequence: String?) {
        prefs(context).edit().apply {
            putString(storeName + "_version", version)
            if (sequence != null) {
                putString(storeName + "_sequence", sequence)
            }
        }.apply()
    }

    fun getFrameworkInfo(context: Context, storeName: String): FrameworkInfo? {
        val file = AppUtils.getFrameworkInfoFile(context, storeName)
        if (!file.exists()) {
            return null
        }
        return try {
            gSon.fromJson(file.readText(), FrameworkInfo::class.java)
        } catch (e: Exception) {
            FLog.e(TAG, "getFrameworkInfo failed", e)
            null
        }
    }

    fun saveFrameworkInfo(context: Context, storeName: String, frameworkInfo: FrameworkInfo) {
        val file = AppUtils.getFrameworkInfoFile(context, storeName)
        file.parentFile?.mkdirs()
        file.writeText(gSon.toJson(frameworkInfo))
    }

    /** The unzipped files of framework [version] of store [storeName]: <store>/framework/<version>. */
    fun frameworkDir(context: Context, storeName: String, version: String?): File =
        File(AppUtils.getAppletRootDirPath(context), "$storeName/framework/$version")

    /**
     * Unzips the framework archive into <store>/framework/<version> (replacing what was there),
     * then records its version and info. Runs on the calling thread.
     */
    fun unzipFramework(
        context: Context,
        finStoreConfig: FinStoreConfig,
        archiveFile: File,
        frameworkInfo: FrameworkInfo
    ): Boolean {
        val storeName = finStoreConfig.storeName
        val dest = frameworkDir(context, storeName, frameworkInfo.version)
        FileUtils.deleteFileOrDirectory(dest.absolutePath)
        var success = false
        JarClient.unzip(
            archiveFile.absolutePath, dest.absolutePath, frameworkInfo.password.orEmpty(),
            object : UnzipCallback {
                override fun onFailure(s: String) {
                    FLog.e(TAG, "unzipFramework failed: $s")
                }

                override fun onSuccess() {
                    success = true
                }
            })
        if (success) {
            updateFrameworkVersion(context, storeName, frameworkInfo.version, null)
            saveFrameworkInfo(context, storeName, frameworkInfo)
        }
        return success
    }

    /**
     * unzipFramework reporting through a callback: the unzipped directory on success, 13006
     * otherwise.
     */
    fun installFramework(
        context: Context,
        finStoreConfig: FinStoreConfig,
        archiveFile: File,
        frameworkInfo: FrameworkInfo,
        callback: FinCallback<String>
    ) {
        if (unzipFramework(context, finStoreConfig, archiveFile, frameworkInfo)) {
            callback.onSuccess(frameworkDir(context, finStoreConfig.storeName, frameworkInfo.version).absolutePath)
        } else {
            callback.onError(13006, null)
        }
    }
}
