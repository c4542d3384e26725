package com.syvonix.lib.applet.storage.debug

import android.content.Context
import com.syvonix.lib.applet.cache.ExtInfoCache
import com.syvonix.lib.applet.db.entity.FinAppletExtInfo

/**
 * The debug switch of one applet, kept in the applet's stored extension info, where
 * DebugModeUtils.isDebugModeOn reads it.
 */
class AppletDebugConfig(context: Context, private val appId: String) {

    private val cache = ExtInfoCache(context, false)

    var isEnabled: Boolean
        get() = cache.get(appId)?.enableDebug == true
        set(value) {
            val info = cache.get(appId)?.also { it.enableDebug = value } ?: FinAppletExtInfo(appId, value)
            cache.save(info)
        }
}
