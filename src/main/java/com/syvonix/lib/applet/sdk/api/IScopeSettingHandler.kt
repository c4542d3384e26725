/*
 * Lets a host supply its own scope settings page: one method reports whether customization applies
 * to an applet, the other opens the page, and instances come from a reflective factory.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * 定制化授权页接口
 */
interface IScopeSettingHandler {
    /**
     * @return is ok to customize setting page
     */
    fun customizeSettingPageOnAppletInfo(finApplet: FinApplet?): Boolean

    fun openCustomizeSettingPage(context: Context?, finApplet: FinApplet?)

    companion object {
        fun getInstance(className: String?): IScopeSettingHandler? {
            return try {
                // A null name is replaced before lookup, and any exception from loading,
                // instantiation or the cast yields null without logging.
                Class.forName(className ?: "").newInstance() as IScopeSettingHandler
            } catch (e: Exception) {
                null
            }
        }
    }

}
