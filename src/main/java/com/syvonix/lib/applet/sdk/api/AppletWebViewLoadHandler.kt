/*
 * Open hook that decides whether an applet's web view may load a URL, with the answer given
 * asynchronously through UrlCanLoadCallback. The companion creates a subclass instance from a
 * class name by reflection, and the default allows every URL.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * 小程序加载 web url
 */
open class AppletWebViewLoadHandler {

    companion object {
        /**
         * 通过类名反射创建实例，失败时返回 null
         */
        fun getInstance(className: String?): AppletWebViewLoadHandler? {
            return if (className != null) {
                try {
                    // Any non-null name that fails to load, construct or cast ends as null.
                    Class.forName(className).newInstance() as AppletWebViewLoadHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
        }
    }


    interface UrlCanLoadCallback {
        fun onResult(canLoad: Boolean)
    }

    open fun webviewCanLoadUrl(context: Context, appInfo: FinAppInfo, url: String, callback: UrlCanLoadCallback) {
        callback.onResult(true)
    }

}
