package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Bitmap

/**
 * The one-shot click callbacks of the more menu's ON_MINI_PROGRAM items, kept under the callback id
 * sent to the applet's JS until it answers through menuButtonList (which takes the callback out):
 * (appId, path, menuId, params, bitmap) -> Unit.
 */
object MoreMenuCallbackStore {

    @JvmStatic
    val callbacks: MutableMap<String, (String, String, String, String, Bitmap?) -> Unit> = HashMap()
}
