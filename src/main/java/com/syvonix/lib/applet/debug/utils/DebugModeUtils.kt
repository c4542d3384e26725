package com.syvonix.lib.applet.debug.utils

import android.content.Context
import com.syvonix.lib.applet.cache.ExtInfoCache
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo

object DebugModeUtils {

    /**
     * Debugging is on when the SDK runs in debug mode, or when it was turned on for this applet
     * (the applet's stored extension info).
     */
    @JvmStatic
    fun isDebugModeOn(context: Context, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo): Boolean {
        if (finAppConfig.isDebugMode) {
            return true
        }
        val appId = finAppInfo.appId ?: return false
        return ExtInfoCache(context, false).get(appId)?.enableDebug == true
    }
}
