package com.syvonix.lib.applet.client

import android.app.Activity
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.IAuthRequestHandler
import com.syvonix.lib.applet.sdk.api.IAuthResultHandler

/**
 * The SDK in an applet process: the host's handlers that applet screens consult there, and what
 * the process knows of the applet it runs.
 */
object FinAppProcessClient {

    /**
     * Answers the main process's calls into the applet process.
     */
    interface MainProcessCallHandler {
        fun onMainProcessCall(apiName: String, params: String, callback: FinSimpleCallback<String>)
    }

    /**
     * Content the host shows over the loading page before an applet starts.
     */
    interface AppletLoadingCallback {
        fun shouldShowCustomContent(appInfo: FinAppInfo): Boolean

        fun showCustomContent(appInfo: FinAppInfo, activity: Activity, handler: AppletCustomContentHandler)
    }

    interface AppletOpenCallback {
        fun onAppletOpen(activity: Activity, appId: String, appInfo: FinAppInfo)
    }

    /**
     * Handed to [AppletLoadingCallback.showCustomContent] for the host's custom content.
     */
    class AppletCustomContentHandler

    /**
     * The applet API of the applet process.
     */
    class AppletProcessApiManager internal constructor() {
        /**
         * The applet this process runs.
         */
        val currentAppletId: String?
            get() = FinAppEnv.finContext?.finAppInfo?.appId
    }

    @JvmStatic
    var capsuleHandler: CapsuleHandler? = null

    @JvmStatic
    var mainProcessCallHandler: MainProcessCallHandler? = null

    @JvmStatic
    var appletLoadingCallback: AppletLoadingCallback? = null

    @JvmStatic
    var appletOpenCallback: AppletOpenCallback? = null

    /**
     * The host's hooks around scope requests in the applet process (AppletScopeManager).
     */
    @JvmStatic
    var authRequestHandler: IAuthRequestHandler? = null

    @JvmStatic
    var authResultHandler: IAuthResultHandler? = null

    @JvmStatic
    val appletProcessApiManager: AppletProcessApiManager = AppletProcessApiManager()

    /**
     * The applet screen of this process, if one is open.
     */
    @JvmStatic
    fun getAppletProcessActivity(): Activity? = FinAppEnv.appletActivity
}
