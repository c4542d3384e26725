package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo

object AppInfoUtils {

    /**
     * The Referer the applet's own requests carry, naming the applet and its version under its
     * store server: "<apiServer>/<appId>/<appVersion>/page-frame.html". Empty when the applet or
     * its store server is not known.
     */
    @JvmStatic
    fun getReferer(appInfo: FinAppInfo?): String {
        val appId = appInfo?.appId
        val apiServer = appInfo?.finStoreConfig?.apiServer?.trimEnd('/')
        if (appId.isNullOrEmpty() || apiServer.isNullOrEmpty()) {
            return ""
        }
        val version = appInfo.appVersion.orEmpty().ifEmpty { "0" }
        return "$apiServer/$appId/$version/page-frame.html"
    }
}
