/*
 * Requests fixes from the system LocationManager through the network and/or GPS providers, keeps
 * the best reading so far as judged by LocationComparator, and reports results through the
 * inherited callback. startLocation registers one shared listener and, for single-update sessions,
 * arms a 25-second timeout; stopLocation removes both. In continuous mode every reading reports
 * the current best. In single mode the listener decides when to stop, and the timeout falls back
 * to the best reading or to the providers' cached fixes. Each reported reading passes through
 * toSdkLocation, which zeroes missing fields and converts coordinates when a type is set.
 */
package com.syvonix.mop.plugins.modules.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.mop.plugins.R
import java.util.Locale

/**
 * @description client to access system location service
 */
@SuppressLint("MissingPermission")
class LocationClient(
        private val context: Context,
        singleUpdate: Boolean,
        allowBackground: Boolean,
        highAccuracy: Boolean,
        coordType: CoordType?,
        callback: LocationCallback
) : AbstractLocationClient(singleUpdate, allowBackground, highAccuracy, coordType, callback) {

    /**
     * Resolved on first use; it is null when the context yields no LocationManager, which
     * startLocation reports as a failure before any other use.
     */
    private val locationManager: LocationManager? by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the client, so the
     * timeout runs on that thread.
     */
    private val timeoutHandler = Handler()
    /**
     * This is the best reading of the current session. It is reset by startLocation and replaced
     * only when LocationComparator rates a new reading better.
     */
    private var lastLocation: Location? = null
    /**
     * Posted only for single-update sessions. It stops updates first so that no later reading can
     * deliver a second result.
     */
    private val timeoutRunnable = object : Runnable {
        override fun run() {
            stopLocation()
            if (lastLocation != null) {
                FLog.d("LocationClient", "定位超时，取最优结果返回")
                callback.onLocationResult(lastLocation!!.toSdkLocation())
            } else {
                FLog.d("LocationClient", "定位超时，从LastKnownLocation取结果")
                callbackLastKnownLocation(locationManager!!)
            }
        }
    }
    /**
     * Both provider registrations share this listener, so network and GPS readings compete for the
     * same lastLocation.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            FLog.d("LocationClient", "locationResult: provider:${location?.provider}," +
                    " latitude:${location?.latitude}," +
                    " longitude:${location?.longitude}," +
                    " accuracy:${location?.accuracy}," +
                    " altitude:${location?.altitude}," +
                    " speed:${location?.speed}" +
                    if (Build.VERSION.SDK_INT >= 26) ", verticalAccuracyMeters:${location?.verticalAccuracyMeters}" else ""
            )
            // Null readings are logged and otherwise ignored.
            if (location != null) {
                // After this step lastLocation is non-null, because any reading beats a null
                // current best; the later non-null assertions rely on this.
                if (LocationComparator.isBetterLocation(location, lastLocation)) {
                    lastLocation = location
                }
                //合并卫星定位数据
                if (location.provider == LocationManager.GPS_PROVIDER
                    && lastLocation!!.provider != LocationManager.GPS_PROVIDER
                ) {
                    // This branch runs only when a GPS reading lost to a kept non-GPS fix. Any
                    // altitude, speed and vertical accuracy it has are copied onto the kept fix,
                    // whose position stays unchanged.
                    val last = lastLocation!!
                    if (location.hasAltitude()) last.altitude = location.altitude
                    if (location.hasSpeed()) last.speed = location.speed
                    if (Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()) last.verticalAccuracyMeters = location.verticalAccuracyMeters
                }
                // Continuous mode reports the current best on every reading, even when the new
                // reading was rejected.
                if (!singleUpdate) {
                    callback.onLocationResult(lastLocation!!.toSdkLocation())
                } else {
                    // For high accuracy on a device with a GPS provider, the session ends only on
                    // a GPS reading under 30 m. For example, accuracy 45 keeps waiting and
                    // accuracy 12 stops. What gets reported is lastLocation, which may be a
                    // network fix that outranked that GPS reading. Until then, readings only
                    // update lastLocation or wait for the timeout.
                    if (highAccuracy && locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                        if (location.provider == LocationManager.GPS_PROVIDER
                                && location.hasAccuracy()
                                && location.accuracy < 30) {
                            FLog.d("LocationClient", "onLocationChanged，高精度模式定位，GPS定位成功，终止定位")
                            stopLocation()
                            callback.onLocationResult(lastLocation!!.toSdkLocation())
                        }
                    } else {
                        // Without high accuracy, or with no GPS provider, the first non-null
                        // reading ends the session and is reported as it is, not the stored best.
                        if (!highAccuracy) {
                            FLog.d("LocationClient", "onLocationChanged，非高精度模式定位，定位成功，终止定位")
                        } else {
                            FLog.d("LocationClient", "onLocationChanged，高精度模式定位，设备不支持GPS定位，网络定位成功，终止定位")
                        }
                        stopLocation()
                        callback.onLocationResult(location.toSdkLocation())
                    }
                }
            }
        }

        @Deprecated("")
        override fun onStatusChanged(s: String?, i: Int, bundle: Bundle?) {

        }

        override fun onProviderEnabled(s: String?) {
        }

        override fun onProviderDisabled(s: String?) {
        }
    }

    /**
     * allProviders also lists disabled providers, so registration can succeed while no readings
     * arrive. The single-update timeout then covers that case.
     */
    override fun startLocation() {
        if (locationManager == null) {
            FLog.e("LocationClient", "location service is null!")
            callback.onFailure("location service is null!")
            return
        }
        // Clears the previous session's best so that a restart cannot report a stale fix.
        lastLocation = null
        var success = false
        // Network is registered first at a 1 s interval with no minimum distance.
        if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            success = true
            onStartLocation()
            locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    1000, 0f, locationListener)
        }
        // GPS is added for high accuracy or continuous updates; a plain single update uses
        // network only, unless the device has no network provider.
        if (highAccuracy || !singleUpdate || !success) {
            if (locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                // onStartLocation fires once per start, even when both providers are registered.
                if (!success) onStartLocation()
                success = true
                // GPS uses a 2 s interval for a single update and 1 s for continuous updates.
                locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        if (singleUpdate) 2000 else 1000, 0f, locationListener)
            }
        }
        if (!success) {
            callback.onFailure("all location providers not supported!")
        } else {
            if (singleUpdate)
                // Only single-update sessions time out; continuous sessions run until
                // stopLocation.
                timeoutHandler.postDelayed(timeoutRunnable, 25000)
        }
    }

    /**
     * Called by the listener and by the timeout as well as by owners, and each call removes both
     * the listener and any pending timeout.
     */
    override fun stopLocation() {
        super.stopLocation()
        locationManager?.removeUpdates(locationListener)
        timeoutHandler.removeCallbacks(timeoutRunnable)
    }

    /**
     * Used only to choose the failure message when no cached fix exists.
     */
    private fun isAnyProviderEnabled(locationManager: LocationManager)
            = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    /**
     * Each provider is read in its own try block, so an exception from one, such as a
     * SecurityException or an unknown provider, does not stop the other from being read.
     */
    private fun callbackLastKnownLocation(locationManager: LocationManager) {
        var networkLocation: Location? = null
        try {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            FLog.d("LocationClient", "callbackLastKnownLocation networkLocation:${networkLocation}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var gpsLocation: Location? = null
        try {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            FLog.d("LocationClient", "callbackLastKnownLocation gpsLocation:${gpsLocation}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With no cached fix at all, a string-resource tip is sent when neither provider is
        // enabled; otherwise the failure carries no message.
        if (gpsLocation == null && networkLocation == null) {
            FLog.d("LocationClient", "callbackLastKnownLocation failure!")
            if (!isAnyProviderEnabled(locationManager)) {
                val tip = context.getString(R.string.fin_mop_plugins_open_location_service_tip)
                FLog.d("LocationClient", tip)
                callback.onFailure(tip)
            } else {
                callback.onFailure()
            }
            return
        }
        // Network wins only if the comparator rates it better than GPS; a null GPS fix always
        // loses. For example, a network fix 10 s newer with accuracy 40 m against GPS at 20 m is
        // less accurate and from another provider, so GPS is chosen.
        val bestLocation = when {
            networkLocation == null -> gpsLocation!!
            LocationComparator.isBetterLocation(networkLocation, gpsLocation) -> networkLocation
            else -> gpsLocation!!
        }
        FLog.d("LocationClient", "callbackLastKnownLocation bastLocation:$bestLocation")
        callback.onLocationResult(bestLocation.toSdkLocation())
    }

    /**
     * Raw coordinates are treated as WGS84 and converted only when coordType is set. The type name
     * is lowercased, or "wgs84" is used when no type is set. Horizontal accuracy fills two of the
     * constructor arguments.
     */
    private fun Location.toSdkLocation(): com.syvonix.lib.applet.sdk.location.model.Location {
        val accuracy = if (hasAccuracy()) this.accuracy else 0f
        val altitude = if (hasAltitude()) this.altitude else 0.0
        val speed = if (hasSpeed()) this.speed else 0f
        val verticalAccuracy = if (Build.VERSION.SDK_INT >= 26
                && hasVerticalAccuracy()) this.verticalAccuracyMeters.toDouble() else 0.0
        val coord = Coordinate(latitude, longitude)
        val type = coordType
        val coordinate = if (type == null) coord else convertCoordinate(coord,
                CoordType.WGS84, type)
        return com.syvonix.lib.applet.sdk.location.model.Location(type?.name?.lowercase(Locale.getDefault()) ?: "wgs84",
                coordinate.latitude, coordinate.longitude, accuracy.toDouble(),
                altitude, speed.toDouble(), verticalAccuracy, accuracy.toDouble())
    }
}
