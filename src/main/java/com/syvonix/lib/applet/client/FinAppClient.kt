package com.syvonix.lib.applet.client

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.FLogConfig
import com.syvonix.lib.applet.sdk.api.IAppletToolManager
import com.syvonix.xlog.XLogLevel

/**
 * The SDK in the host app's main process: [init] sets it up with the host's [FinAppConfig]; the
 * host then starts applets through [appletApiManager]. Applet processes do not init it.
 */
object FinAppClient {

    private const val TAG = "FinAppClient"

    /**
     * Applet screens run in processes named "<package>:mop...".
     */
    private const val FIN_APP_PROCESS_SUFFIX = ":mop"

    @JvmStatic
    var application: Application? = null
        private set

    @JvmStatic
    var finAppConfig: FinAppConfig? = null
        private set

    @JvmStatic
    var finAppManager: FinAppManager? = null
        private set

    @JvmStatic
    @Volatile
    var initSuccess: Boolean = false
        private set

    @JvmStatic
    val appletApiManager: AppletApiManager = AppletApiManager()

    @JvmStatic
    val appletToolManager: IAppletToolManager = AppletToolManager()

    /**
     * API white lists of local applets: for the applet's own APIs and for its web views.
     */
    @JvmStatic
    val extensionApiManager: ExtensionApiManager = ExtensionApiManager()

    @JvmStatic
    val extensionWebApiManager: ExtensionApiManager = ExtensionApiManager()

    /**
     * Sets the SDK up: log, the applet manager with its store list (one store per store config),
     * the licence check of every store and the private APM report. The callback hears the end.
     */
    @JvmStatic
    fun init(application: Application, finAppConfig: FinAppConfig, callback: FinCallback<Any>) {
        this.application = application
        this.finAppConfig = finAppConfig
        FLog.init(application, FLogConfig().apply {
            enableLog = finAppConfig.isDebugMode
            logLevel = if (finAppConfig.isDebugMode) XLogLevel.LEVEL_VERBOSE else XLogLevel.LEVEL_NONE
        })
        val manager = FinAppManager(application, finAppConfig)
        finAppManager = manager
        manager.checkLicenseConfigWhenInit()
        manager.checkPrivateApmReportWhenInit()
        initSuccess = true
        FLog.d(TAG, "init success")
        callback.onSuccess(null)
    }

    /**
     * True in an applet process (its name is the package name with ":mop..." after it).
     */
    @JvmStatic
    fun isFinAppProcess(context: Context): Boolean {
        val processName = currentProcessName(context) ?: return false
        return processName.startsWith(context.packageName + FIN_APP_PROCESS_SUFFIX)
    }

    private fun currentProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val name = Application.getProcessName()
            if (!name.isNullOrEmpty()) return name
        }
        val pid = Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return activityManager?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
