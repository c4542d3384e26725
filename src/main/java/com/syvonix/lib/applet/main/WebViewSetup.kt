package com.syvonix.lib.applet.main

import android.app.Activity
import android.os.Build
import android.webkit.WebView
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Gives the WebViews of an applet process their own data directory (Android 9.0 and up), so that
 * applet processes do not share one.
 */
object WebViewSetup {

    private const val TAG = "WebViewSetup"

    fun setup(activity: Activity, suffix: String?, disableTbs: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || suffix.isNullOrBlank()) {
            return
        }
        try {
            WebView.setDataDirectorySuffix(suffix)
        } catch (e: IllegalStateException) {
            // A WebView of this process was made before: the suffix can no longer be set.
            FLog.w(TAG, "setDataDirectorySuffix ${activity.localClassName} disableTbs=$disableTbs: ${e.message}")
        }
    }
}
