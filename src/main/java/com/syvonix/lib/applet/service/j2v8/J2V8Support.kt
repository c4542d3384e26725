package com.syvonix.lib.applet.service.j2v8

import android.app.Activity
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Tells whether the service layer may run in J2V8: the applet's engine setting must ask for it
 * and a V8 runtime must start on this device; otherwise the WebView engine is used.
 */
object J2V8Support {

    private const val TAG = "J2V8Support"

    private val v8Available: Boolean by lazy {
        try {
            V8.createV8Runtime().release()
            true
        } catch (e: Throwable) {
            FLog.w(TAG, "V8 cannot start: ${e.message}")
            false
        }
    }

    fun shouldUseJ2V8Async(activity: Activity, jsEngineConfig: Any?): Boolean {
        if (activity.isFinishing) return false
        val wanted = jsEngineConfig?.toString()?.contains("j2v8", ignoreCase = true) == true
        return wanted && v8Available
    }
}
