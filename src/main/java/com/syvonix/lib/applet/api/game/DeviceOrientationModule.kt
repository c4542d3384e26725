/*
 * Reports display rotation changes to the game's script side as onDeviceOrientationChange events,
 * and lets the script request an orientation. Two sources feed the same check: a configuration
 * callback registered on OrientationHooker from onCreate to onDestroy, and a sensor listener
 * enabled from onResume to onPause. Both read the display rotation and notify only when it differs
 * from the shared rotation field, then store it, so a turn seen by both sources sends one event.
 * Nothing is registered unless isGameApp is true.
 */
package com.syvonix.lib.applet.api.game

import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.invoke.ApiInvoker
import com.syvonix.lib.applet.interfaces.invoke.JsonApi
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.orientation.OrientationHooker
import org.json.JSONObject

class DeviceOrientationModule(activity: FinAppHomeActivity) : AbstractGameModule(activity) {

    /**
     * Last rotation seen, starting from the rotation at construction; both listeners compare
     * against it and update it.
     */
    private var rotation: Int

    init {
        @Suppress("DEPRECATION")
        rotation = activity.windowManager.defaultDisplay.rotation
    }

    private val hooker by lazy { OrientationHooker.getOrCreate(activity) }

    private val hookerCallback by lazy {
        object : OrientationHooker.ConfigurationListener {
            /**
             * Rotation is re-read only when portrait/landscape flips, so a turn from ROTATION_90
             * to ROTATION_270 keeps the same orientation and is left to the sensor listener.
             */
            private var lastOrientation = activity.resources.configuration.orientation

            override fun onConfigurationChanged(newConfig: Configuration) {
                if (newConfig.orientation != lastOrientation) {
                    @Suppress("DEPRECATION")
                    val rotation = activity.windowManager.defaultDisplay.rotation
                    if (rotation != this@DeviceOrientationModule.rotation) {
                        notifyOrientationChanged(rotation)
                        this@DeviceOrientationModule.rotation = rotation
                    }
                    lastOrientation = newConfig.orientation
                }
            }
        }
    }

    private val orientationEventListener by lazy {
        object : OrientationEventListener(activity) {
            override fun onOrientationChanged(degrees: Int) {
                // ORIENTATION_UNKNOWN carries no angle; otherwise the degrees are ignored and only
                // the display rotation decides.
                if (degrees == ORIENTATION_UNKNOWN) {
                    return
                }
                @Suppress("DEPRECATION")
                val rotation = activity.windowManager.defaultDisplay.rotation
                if (rotation != this@DeviceOrientationModule.rotation) {
                    notifyOrientationChanged(rotation)
                    this@DeviceOrientationModule.rotation = rotation
                }
            }
        }
    }

    private val supportedActions: Map<String, ApiInvoker> by lazy {
        mapOf(
            "setDeviceOrientation" to object : JsonApi() {
                override fun invokeAsyncWithData(event: String, data: JSONObject?, callback: ICallback) {
                    try {
                        // Success is reported only from setOrientation's completion lambda; a
                        // missing "value" is passed on as an empty string.
                        gameManager.setOrientation(data?.optString("value").orEmpty()) {
                            callback.onSuccess(apiOk(event))
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        callback.onFail(apiFail(event, t))
                    }
                }
            }
        )
    }

    override fun getApis(): Map<String, ApiInvoker> {
        return supportedActions
    }

    override fun onCreate() {
        super.onCreate()
        if (isGameApp()) {
            hooker.addCallback(hookerCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isGameApp()) {
            hooker.removeCallback(hookerCallback)
        }
    }

    override fun onPause() {
        super.onPause()
        if (isGameApp()) {
            // Only the sensor listener stops while paused; the configuration callback stays
            // registered until onDestroy.
            orientationEventListener.disable()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isGameApp()) {
            orientationEventListener.enable()
        }
    }

    private fun notifyOrientationChanged(rotation: Int) {
        // ROTATION_90 gives "landscape". ROTATION_180 or any other value returns without sending,
        // yet the caller still stores it as the current rotation.
        val value = when (rotation) {
            Surface.ROTATION_0 -> {
                "portrait"
            }
            Surface.ROTATION_90 -> {
                "landscape"
            }
            Surface.ROTATION_270 -> {
                "landscapeReverse"
            }
            else -> {
                return
            }
        }
        gameManager.sendEvent("onDeviceOrientationChange", JSONObject().put("value", value).toString())
    }

}
