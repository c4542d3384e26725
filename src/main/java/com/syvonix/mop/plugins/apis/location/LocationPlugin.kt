/*
 * Serves the applet "getLocation" call: each invoke first asks the scope manager for the
 * user-location scope, then requests fine and coarse location runtime permissions. Every outcome
 * is reported back to the scope manager before the callback is either failed or a location is
 * fetched. A fetch checks the network, maps the requested coordinate type, and passes a result
 * handler to a session manager that is created lazily and reused across calls until onDestroy
 * stops it. The handler turns a Location into a JSON result, or a failure message into an API
 * failure.
 */
package com.syvonix.mop.plugins.apis.location

import android.Manifest
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils
import com.syvonix.mop.plugins.modules.location.LocationSessionManager
import org.json.JSONObject
import java.util.Locale

class LocationPlugin(private val host: Host) : AppletApi(host.activity) {

    companion object {
        private const val TAG = "LocationPlugin"
    }

    override fun apis(): Array<String> {
        return arrayOf("getLocation")
    }

    private var locationManager: LocationSessionManager? = null

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke(event=$event, params=$param)")
        val asm = AppletScopeManager(context, appId)
        val request = ScopeRequest()
        request.addScope("scope.userLocation")
        // Each refusal path records a false auth result before reporting: a refused scope gives
        // authDeny, denied permissions give unauthorized with the denial data, and a blocked
        // runtime request gives disableAuthorized.
        asm.requestScope(host, request) { success ->
            if (success) {
                askForPermissions(host.activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .onGranted {
                        // The granted result is recorded first, so a location is only requested
                        // once both the scope and the permissions have passed.
                        asm.authResultCallback("scope.userLocation", true)
                        requestLocation(event, param, callback)
                    }
                    .onDenied {
                        FLog.d(TAG, "定位失败，未授予定位权限!")
                        asm.authResultCallback("scope.userLocation", false)
                        callback.unauthorized(event, it)
                    }
                    .onDisallowByApplet {
                        FLog.d(TAG, "定位失败，SDK设置了禁止主动发起运行时权限申请!")
                        asm.authResultCallback("scope.userLocation", false)
                        callback.disableAuthorized(event)
                    }.go()
            } else {
                asm.authResultCallback("scope.userLocation", false)
                callback.authDeny(event)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        locationManager?.stopAll()
    }

    private fun requestLocation(event: String, param: JSONObject, callback: ICallback) {
        // With no network connection the call fails with ERROR_NETWORK and no session is started.
        if (!NetworkStatusUtils.isNetworkConnected(context)) {
            callback.onFail(apiFail(event, "ERROR_NETWORK"))
            return
        }
        val type = param.optString("type", "wgs84")
        // Any type other than gcj02 falls back to wgs84
        val coordType = CoordType.valueOf((if (type == "gcj02") "gcj02" else "wgs84")
            .uppercase(Locale.getDefault()))
        // A missing isHighAccuracy key reads as false.
        val isHighAccuracy = param.optBoolean("isHighAccuracy")

        // The manager is kept in a field so that later calls reuse it and onDestroy can stop all
        // of its sessions.
        if (locationManager == null) {
            locationManager = LocationSessionManager(host)
        }

        locationManager!!.startClient(isHighAccuracy, coordType,
            LocationResultHandler(callback, event)
        )
    }

    /**
     * A new handler is made for each call, tying its callback to the event name used in failure
     * results.
     */
    class LocationResultHandler(
        private val callback: ICallback,
        private val apiName: String
    ) : LocationCallback {
        override fun onLocationResult(location: Location) {
            val result = JSONObject()
            result.put("type", location.coordType)
            result.put("latitude", location.latitude)
            result.put("longitude", location.longitude)
            result.put("speed", location.speed)
            result.put("accuracy", location.accuracy)
            result.put("altitude", location.altitude)
            result.put("verticalAccuracy", location.verticalAccuracy)
            // horizontalAccuracy repeats the accuracy value, since no separate horizontal figure
            // is read from the location.
            result.put("horizontalAccuracy", location.accuracy)

            callback.onSuccess(result)
        }

        /**
         * Nothing is sent to the callback when locating starts.
         */
        override fun onStartLocation() {
        }

        override fun onFailure(message: String?) {
            FLog.d(TAG, "getLocation failure: $message")
            // A null or empty message gives a bare onFail, while any other message becomes a
            // failure carrying the api name and that message.
            if (message.isNullOrEmpty()) {
                callback.onFail()
            } else {
                callback.onFail(apiFail(apiName, message))
            }
        }
    }
}
