package com.syvonix.lib.applet.loader

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.framework.FrameworkStorage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

/**
 * Installs the framework zip a local (offline) applet brings as the local store's framework,
 * version "0.0.0", where the local start looks for it.
 */
object LocalFrameworkLoader {

    private const val TAG = "LocalFrameworkLoader"

    private const val LOCAL_FRAMEWORK_VERSION = "0.0.0"

    /**
     * Unzips the framework at [path] (replacing the installed one); [callback] gets false when
     * there is no such file or it can't be unzipped.
     */
    fun load(context: Context, path: String?, callback: (Boolean) -> Unit) {
        if (path.isNullOrEmpty() || !File(path).exists()) {
            FLog.e(TAG, "local framework not found: $path")
            callback(false)
            return
        }
        val storeName = FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5
        val dest = FrameworkStorage.frameworkDir(context, storeName, LOCAL_FRAMEWORK_VERSION)
        FileUtils.deleteFileOrDirectory(dest.absolutePath)
        ZipUtils.unzip(path, dest.absolutePath, "") { isSuccess ->
            if (isSuccess) {
                FrameworkStorage.updateFrameworkVersion(context, storeName, LOCAL_FRAMEWORK_VERSION, null)
            }
            callback(isSuccess)
        }
    }
}
