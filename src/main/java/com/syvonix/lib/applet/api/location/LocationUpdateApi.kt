/*
 * Serves the three continuous-location events. Both start events first pass the applet scope check
 * and then the fine and coarse location permission before the controller is started, while the
 * stop event skips both checks. A single LocationController is held for the object's life, so stop
 * and the screen lifecycle hooks act on the same controller the start events used. A started
 * client answers the JS call once, on its first start or failure, and then pushes every later fix
 * to the service bridge as JSON.
 */
package com.syvonix.lib.applet.api.location

import android.Manifest
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import org.json.JSONObject

/**
 * Continuous location through LocationController: start (in the background too, with the
 * foreground service), each fix sent to the service as onLocationChange, stop; the client pauses
 * and resumes with the applet screen.
 */
class LocationUpdateApi(private val host: Host) : AppletApi(host.activity) {

    /**
     * Created once per API object and shared by invoke, start and the onPause, onResume and
     * onDestroy hooks.
     */
    private val controller = LocationController()

    override fun apis(): Array<String> =
        arrayOf(START_LOCATION_UPDATE, START_LOCATION_UPDATE_BACKGROUND, STOP_LOCATION_UPDATE)

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        // Stopping needs no scope or permission, so it returns before any request is built, and
        // the controller answers the callback itself.
        if (event == STOP_LOCATION_UPDATE) {
            controller.disableLocationUpdate(host.activity, callback)
            return
        }
        // Any event other than stop and the background start is handled as the foreground start;
        // for example, startLocationUpdate gives background false and SCOPE_USER_LOCATION.
        val background = event == START_LOCATION_UPDATE_BACKGROUND
        val scope = if (background) AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND else AppletScopeBean.SCOPE_USER_LOCATION
        // A new manager is bound to the calling appId on every call; every branch below reports
        // its outcome for the requested scope through this same instance.
        val asm = AppletScopeManager(context, appId)
        val request = ScopeRequest()
        request.addScope(scope)
        // As getLocation: the applet scope first, then the runtime permission.
        asm.requestScope(host, request) { success ->
            if (!success) {
                // A refused scope is recorded as failed and no permission prompt is shown.
                asm.authResultCallback(scope, false)
                callback.authDeny(event)
                return@requestScope
            }
            // Fine and coarse are requested for both start events; no separate background
            // permission is asked for here.
            askForPermissions(host.activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .onGranted {
                    asm.authResultCallback(scope, true)
                    // The controller is started only after both the scope and the permission have
                    // been granted.
                    start(background, param, callback)
                }
                .onDenied {
                    asm.authResultCallback(scope, false)
                    callback.unauthorized(event, it)
                }
                .onDisallowByApplet {
                    asm.authResultCallback(scope, false)
                    callback.disableAuthorized(event)
                }.go()
        }
    }

    private fun start(background: Boolean, param: JSONObject, callback: ICallback) {
        // Only the exact string gcj02 selects GCJ02; a missing type defaults to wgs84, and any
        // other value also gives WGS84.
        val coordType = if (param.optString("type", "wgs84") == "gcj02") CoordType.GCJ02 else CoordType.WGS84
        // The maps plug-in's client when it can be used, else the modules plug-in's.
        val from = if (LocationClientLoader.canUseLocationClient(host.activity)) "mapSdk" else "system"
        // Each start builds a fresh callback with its own answered flag, so a new start can answer
        // its own call.
        val locationCallback = object : LocationCallback {
            // A resumed client starts again: the call is answered only the first time.
            private var answered = false

            override fun onStartLocation() {
                if (!answered) {
                    answered = true
                    callback.onSuccess(null)
                }
            }

            override fun onFailure(message: String?) {
                if (!answered) {
                    answered = true
                    callback.fail(message)
                }
            }

            override fun onLocationResult(location: Location) {
                // Fixes bypass the answered flag: each one, including fixes after a resume, goes
                // to the service as onLocationChange.
                host.sendToServiceJSBridge(ON_LOCATION_CHANGE, location.toJson().toString())
            }
        }
        // The background event uses the controller's foreground-service start, and the other start
        // event uses the plain one.
        if (background) {
            controller.startForegroundLocation(from, host.activity, coordType, locationCallback)
        } else {
            controller.startLocation(from, host.activity, coordType, locationCallback)
        }
    }

    /**
     * The type field carries the Location's own coordType unchanged, next to its position and
     * accuracy values.
     */
    private fun Location.toJson() = JSONObject()
        .put("type", coordType)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("speed", speed)
        .put("accuracy", accuracy)
        .put("altitude", altitude)
        .put("verticalAccuracy", verticalAccuracy)
        .put("horizontalAccuracy", horizontalAccuracy)

    /**
     * Pausing is tied to the applet screen, and the next onResume restarts the same controller.
     */
    override fun onPause() {
        controller.pauseLocation(host.activity)
    }

    override fun onResume() {
        controller.resumeLocation(host.activity)
    }

    /**
     * Destroying the screen stops location even if the applet never sent stopLocationUpdate.
     */
    override fun onDestroy() {
        controller.stopLocation(host.activity)
    }

    companion object {
        private const val START_LOCATION_UPDATE = "startLocationUpdate"
        private const val START_LOCATION_UPDATE_BACKGROUND = "startLocationUpdateBackground"
        private const val STOP_LOCATION_UPDATE = "stopLocationUpdate"
        private const val ON_LOCATION_CHANGE = "onLocationChange"
    }
}
