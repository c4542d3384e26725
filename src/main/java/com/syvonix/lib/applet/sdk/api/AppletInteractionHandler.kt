/*
 * Open base class for long-press events on text and on media inside an applet; both defaults
 * return false for any input.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.sdk.model.FinMediaInfo

/**
 * 小程序交互 相关
 */
open class AppletInteractionHandler {

    open fun textLongPressed(context: Context, appId: String, text: String): Boolean {
        return false
    }

    open fun mediaLongPressed(context: Context, appId: String, mediaInfo: FinMediaInfo): Boolean {
        return false
    }

}
