package com.syvonix.lib.applet.sdk.api

import org.json.JSONObject

/**
 * 小程序相关配置
 */
open class AppletConfigHandler {
    /**
     * 获取jssdk config
     */
    open fun getJSSDKConfig(json: JSONObject, callback: IAppletHandler.IAppletCallback) {
    }

    /**
     * 获取 cookie
     * @return Map<String, String>?
     */
    open fun getWebViewCookie(appId: String): Map<String, String>? {
        // Null means no extra cookies are set for this appId.
        return null
    }
}
