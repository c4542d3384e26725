/*
 * Serves the applet's "vibrateShort" and "vibrateLong" calls by driving the system Vibrator for
 * 150 ms or 400 ms. Both calls first check the VIBRATE permission and report unauthorized, without
 * vibrating, when it is missing. On API 26 and later they use a one-shot VibrationEffect, and
 * before that the older duration-only call. Success is reported once the vibrate call is made,
 * even when no Vibrator could be obtained.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

class VibratorApi(val activity: Activity) : BaseApi(activity) {

    private val vibrator by lazy {
        // Looked up once on first use; a failed lookup or a service of another type leaves this
        // null, and each later vibrator?. call then does nothing.
        runCatching { activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator }.onFailure {
            it.printStackTrace()
        }.getOrNull()
    }

    private fun vibrateLong(param: JSONObject, callback: ICallback) {
        if (!context.isPermissionGranted(Manifest.permission.VIBRATE)) {
            callback.unauthorized("vibrateLong", Manifest.permission.VIBRATE)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(400)
        }
        callback.onSuccess(null)
    }

    override fun apis(): Array<String> {
        return arrayOf("vibrateShort", "vibrateLong")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "vibrateShort" -> vibrateShort(param, callback)
            "vibrateLong" -> vibrateLong(param, callback)
        }
    }

    private fun vibrateShort(param: JSONObject, callback: ICallback) {
        if (!context.isPermissionGranted(Manifest.permission.VIBRATE)) {
            callback.unauthorized("vibrateShort", Manifest.permission.VIBRATE)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // optString returns an empty string for a missing "type", which falls to the default
            // amplitude below.
            val type = param.optString("type")
            FLog.d("InnerApi", "vibrateShort $type")
            // The amplitudes lie in the 1..255 range that createOneShot accepts, so "light" at 85
            // is a third of "heavy" at 255, and "medium" at 170 is two thirds.
            val amplitude = when (type) {
                "heavy" -> 255
                "medium" -> 170
                "light" -> 85
                else -> VibrationEffect.DEFAULT_AMPLITUDE
            }
            vibrator?.vibrate(VibrationEffect.createOneShot(150, amplitude))
        } else {
            // Older devices cannot set an amplitude, so the requested type has no effect here.
            vibrator?.vibrate(150)
        }
        callback.onSuccess(null)
    }
}
