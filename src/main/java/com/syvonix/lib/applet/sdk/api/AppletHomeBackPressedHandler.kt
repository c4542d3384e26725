/*
 * Open base class whose default returns false for every applet, so the back-to-home event is never
 * intercepted.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context

/**
 * 小程序返回桌面事件
 */
open class AppletHomeBackPressedHandler {
    /**
     * 返回true拦截，
     * 小程序返回桌面时触发
     */
    open fun onAppletHomeBackPressed(context: Context, appId: String): Boolean {
        return false
    }
}
