/*
 * Holds the lifecycle all location clients share and converts coordinates between WGS84 and GCJ02.
 * A subclass implements startLocation, registers with its provider, then calls onStartLocation,
 * which sets isStarted and tells the callback. pause stops a started client that may not run in
 * the background and marks it paused, and resume restarts only such a client. Points outside a
 * latitude and longitude box pass through either conversion unchanged.
 */
package com.syvonix.lib.applet.sdk.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The state every location client shares: started, paused by the screen, destroyed; and the
 * conversion between WGS84 (what the providers give) and GCJ02.
 */
abstract class AbstractLocationClient(
    val singleUpdate: Boolean,
    override val allowBackground: Boolean,
    val highAccuracy: Boolean,
    val coordType: CoordType?,
    val callback: LocationCallback
) : ILocationClient {

    override var isStarted: Boolean = false
        protected set

    private var paused = false

    private var destroyed = false

    abstract override fun startLocation()

    /**
     * Only clears the flag; pause and destroy reach a subclass's override through this call.
     */
    override fun stopLocation() {
        isStarted = false
    }

    /** Called by the subclass once it registered with a provider. */
    protected open fun onStartLocation() {
        isStarted = true
        callback.onStartLocation()
    }

    override fun pause() {
        // A client allowed in the background, or not started, is left running as it is and not
        // marked paused, so a later resume does nothing.
        if (!allowBackground && isStarted) {
            stopLocation()
            paused = true
        }
    }

    override fun resume(): Boolean {
        // Restarts only what pause stopped; false tells the caller nothing was started.
        if (!paused || destroyed) {
            return false
        }
        paused = false
        startLocation()
        return true
    }

    override fun destroy() {
        destroyed = true
        // Clearing the mark, with destroyed set, keeps any later resume from restarting the
        // client.
        paused = false
        stopLocation()
    }

    fun convertCoordinate(coordinate: Coordinate, from: CoordType, to: CoordType): Coordinate {
        if (from == to) {
            return coordinate
        }
        // With only two types, any other differing pair is GCJ02 to WGS84.
        return if (from == CoordType.WGS84) wgs84ToGcj02(coordinate) else gcj02ToWgs84(coordinate)
    }

    private fun outOfChina(lat: Double, lng: Double): Boolean =
        lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    private fun wgs84ToGcj02(c: Coordinate): Coordinate {
        if (outOfChina(c.latitude, c.longitude)) {
            return c
        }
        val d = offset(c.latitude, c.longitude)
        return Coordinate(c.latitude + d.latitude, c.longitude + d.longitude)
    }

    private fun gcj02ToWgs84(c: Coordinate): Coordinate {
        if (outOfChina(c.latitude, c.longitude)) {
            return c
        }
        val d = offset(c.latitude, c.longitude)
        // Subtracts the shift computed at the GCJ02 point rather than at the unknown WGS84 one, so
        // the result is approximate.
        return Coordinate(c.latitude - d.latitude, c.longitude - d.longitude)
    }

    /** The GCJ02 shift at a WGS84 point, in degrees. */
    private fun offset(lat: Double, lng: Double): Coordinate {
        val a = 6378245.0
        val ee = 0.00669342162296594323
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - ee * magic * magic
        val sqrtMagic = sqrt(magic)
        // Both shifts are scaled to degrees by radius terms at this latitude; dLng also shrinks
        // with cos(radLat).
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (a / sqrtMagic * cos(radLat) * PI)
        return Coordinate(dLat, dLng)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
