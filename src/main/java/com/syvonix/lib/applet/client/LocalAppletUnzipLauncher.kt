package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

/**
 * Unzips the local applet zip into the applet's directory (kept as it is when the cache may be
 * used and it holds files), then starts the applet; a missing or broken zip fails with 11011.
 */
internal class LocalAppletUnzipLauncher(
    private val manager: FinAppManager,
    private val appletPath: String?,
    private val errorCallback: (Int, Int) -> Unit,
    private val frameworkPath: String?,
    private val info: FinAppInfo,
    private val context: Context,
    private val appId: String,
    private val appletPassword: String?,
    private val appletCacheEnable: Boolean?,
    private val pushFrameworkAndStartApp: () -> Unit
) : () -> Unit {
    override fun invoke() {
        val path = appletPath
        if (path == null) {
            pushFrameworkAndStartApp()
            return
        }
        val appletDir = AppUtils.getFrameworkAppletDir(
            context,
            info.finStoreConfig.storeName,
            info.frameworkVersion.orEmpty(),
            appId
        )
        if (appletCacheEnable == true && !appletDir.list().isNullOrEmpty()) {
            pushFrameworkAndStartApp()
            return
        }
        if (!File(path).exists()) {
            errorCallback(11011, R.string.fin_applet_error_code_preload_app_file_not_exist)
            return
        }
        ZipUtils.unzip(path, appletDir.absolutePath, appletPassword.orEmpty()) { isSuccess ->
            if (isSuccess) {
                pushFrameworkAndStartApp()
            } else {
                errorCallback(11011, R.string.fin_applet_error_code_preload_app_file_not_exist)
            }
        }
    }
}
