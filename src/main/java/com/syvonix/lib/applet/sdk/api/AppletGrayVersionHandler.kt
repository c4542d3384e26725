/*
 * Host-overridable source of gray-version configs for an applet id; by default it returns null.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * 小程序灰度版本相关
 */
open class AppletGrayVersionHandler {

    open fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? {
        return null
    }
}
