/*
 * Keeps at most one location client at a time and connects it to the hosting activity and the
 * caller's callback. Each start call first tears down any existing client through destroyClient.
 * It then wraps the caller's callback so that a FinAppHomeActivity host is told of location use
 * when updates begin, and builds either a map-based or a default client. Pause, resume, stop and
 * disableLocationUpdate all act on the current client. The foreground variant also starts a
 * foreground service once location begins, and teardown stops it when the client allows background
 * use.
 */
package com.syvonix.lib.applet.api.location

import android.app.Activity

import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

class LocationController {
    /**
     * An identity token passed to the host's notify and cancel calls so it can track this
     * controller's use of location.
     */
    private val instanceId = hashCode()
    private var locationClient: ILocationClient? = null
    /**
     * Only startForegroundLocation sets this to true, and destroyClient clears it.
     */
    private var started = false

    /**
     * Clearing the reference makes later pause, resume and disable calls no-ops until a start
     * method builds a new client.
     */
    private fun destroyClient(activity: Activity) {
        started = false
        locationClient?.let {
            it.destroy()
            (activity as? FinAppHomeActivity)?.appHost?.cancelUsing(instanceId)
            if (it.allowBackground) {
                FinAppLocationForegroundService.stop(activity)
            }
        }
        locationClient = null
    }

    /**
     * Destroying first means a repeated start never leaves an earlier client running or still
     * registered with the host.
     */
    fun startForegroundLocation(locationClientFrom: String, activity: Activity, coordType: CoordType, callback: LocationCallback) {
        destroyClient(activity)
        started = true
        val locationCallback = object : LocationCallback {
            override fun onStartLocation() {
                (activity as? FinAppHomeActivity)?.appHost?.notifyUsingLocation(
                    instanceId
                )
                callback.onStartLocation()
                // The service is started only after the client reports that location has begun,
                // not when the client is built.
                FinAppLocationForegroundService.start(activity)
            }

            override fun onFailure(message: String?) {
                callback.onFailure(message)
            }

            override fun onLocationResult(location: Location) {
                callback.onLocationResult(location)
            }
        }
        // Only the exact string "mapSdk" selects the map client; any other value gets the default
        // client. The arguments differ from startLocation only in the third argument.
        locationClient = if (locationClientFrom == "mapSdk") {
            LocationClientLoader.createMapLocationClient(activity, false, true, true, coordType, locationCallback)
        } else {
            LocationClientLoader.newLocationClient(activity, false, true, true, coordType, locationCallback)
        }
        locationClient?.startLocation()
    }

    fun pauseLocation(activity: Activity) {
        locationClient?.let {
            it.pause()
            (activity as? FinAppHomeActivity)?.appHost?.cancelUsing(instanceId)
        }
    }

    fun isStarted() = started

    fun startLocation(locationClientFrom: String, activity: Activity, coordType: CoordType, callback: LocationCallback) {
        destroyClient(activity)
        val locationCallback = object : LocationCallback {
            override fun onStartLocation() {
                (activity as? FinAppHomeActivity)?.appHost?.notifyUsingLocation(
                    instanceId
                )
                callback.onStartLocation()
            }

            override fun onFailure(message: String?) {
                callback.onFailure(message)
            }

            override fun onLocationResult(location: Location) {
                callback.onLocationResult(location)
            }
        }
        locationClient = if (locationClientFrom == "mapSdk") {
            LocationClientLoader.createMapLocationClient(activity, false, false, true, coordType, locationCallback)
        } else {
            LocationClientLoader.newLocationClient(activity, false, false, true, coordType, locationCallback)
        }
        locationClient?.startLocation()
    }

    fun disableLocationUpdate(activity: Activity, callback: ICallback?) {
        // Without a client, the call reports failure and nothing is torn down; a null callback
        // makes both outcomes silent.
        if (locationClient == null) {
            callback?.fail("location update not enabled")
            return
        }
        destroyClient(activity)
        callback?.onSuccess(null)
    }

    /**
     * The two checks are independent, so a background-capable, started client that also resumes
     * successfully notifies the host twice.
     */
    fun resumeLocation(activity: Activity) {
        locationClient?.let { it ->
            if (it.resume()) {
                (activity as? FinAppHomeActivity)?.appHost?.notifyUsingLocation(instanceId)
            }
            if (it.allowBackground && it.isStarted) {
                (activity as? FinAppHomeActivity)?.appHost?.notifyUsingLocation(instanceId)
                FinAppLocationForegroundService.start(activity)
            }
        }
    }

    fun stopLocation(activity: Activity) {
        destroyClient(activity)
    }
}
