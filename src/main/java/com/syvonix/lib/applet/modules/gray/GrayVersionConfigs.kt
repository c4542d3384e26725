package com.syvonix.lib.applet.modules.gray

import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.AppletGrayVersionHandler

/**
 * The gray-release rules sent with a version request: what the host's
 * [AppletGrayVersionHandler] gives for an applet.
 */
object GrayVersionConfigs {

    /** The host's handler; none means no rules. */
    @JvmStatic
    var handler: AppletGrayVersionHandler? = null

    /** The rules for [appId]; empty when the host gives none. */
    @JvmStatic
    fun getConfigs(appId: String): List<GrayAppletVersionConfig> {
        return handler?.getGrayAppletVersionConfigs(appId).orEmpty()
    }
}
