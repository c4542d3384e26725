/*
 * Builds and probes location clients that live in optional plugin classes, reached only by class
 * name through reflection. Callers can check isLocationClientPresent or canUseLocationClient
 * first, then build a client with the modules plugin's constructor or the maps plugin's static
 * factory. Both routes cast the result to ILocationClient.
 */
package com.syvonix.lib.applet.api.location

import android.content.Context
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback

object LocationClientLoader {
    /**
     * Returns true only when the modules plugin class loads; a missing class becomes false instead
     * of an exception.
     */
    fun isLocationClientPresent(): Boolean {
        return try {
            Class.forName("com.syvonix.mop.plugins.modules.location.LocationClient")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun createMapLocationClient(
        context: Context,
        gpsEnabled: Boolean,
        networkEnabled: Boolean,
        passiveEnabled: Boolean,
        coordType: CoordType?,
        callback: LocationCallback
    ): ILocationClient {
        // Nothing here is caught, so a missing class or method, or an error inside the factory,
        // reaches the caller; canUseLocationClient checks the same class first.
        val clazz = Class.forName("com.syvonix.mop.plugins.maps.location.LocationUtils")
        val method = clazz.getDeclaredMethod(
            "createLocationClient",
            Context::class.java,
            Boolean::class.java,
            Boolean::class.java,
            Boolean::class.java,
            CoordType::class.java,
            LocationCallback::class.java
        )
        // The receiver is null because the factory is static; Boolean::class.java is primitive
        // boolean, so the signature must match exactly.
        return method.invoke(
            null,
            context,
            gpsEnabled,
            networkEnabled,
            passiveEnabled,
            coordType,
            callback
        ) as ILocationClient
    }

    fun newLocationClient(
        context: Context,
        gpsEnabled: Boolean,
        networkEnabled: Boolean,
        passiveEnabled: Boolean,
        coordType: CoordType?,
        callback: LocationCallback
    ): ILocationClient {
        // Unlike isLocationClientPresent, a missing class here throws instead of returning false.
        val clazz = Class.forName("com.syvonix.mop.plugins.modules.location.LocationClient")
        val constructor = clazz.getDeclaredConstructor(
            Context::class.java,
            Boolean::class.java,
            Boolean::class.java,
            Boolean::class.java,
            CoordType::class.java,
            LocationCallback::class.java
        )
        return constructor.newInstance(
            context,
            gpsEnabled,
            networkEnabled,
            passiveEnabled,
            coordType,
            callback
        ) as ILocationClient
    }

    fun canUseLocationClient(context: Context): Boolean {
        return try {
            val clazz = Class.forName("com.syvonix.mop.plugins.maps.location.LocationUtils")
            val method = clazz.getDeclaredMethod("hasLocationClientCanUse", Context::class.java)
            // Only a missing class or method yields false; an exception thrown by the check itself
            // still propagates, wrapped by reflection.
            method.invoke(null, context) as Boolean
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: NoSuchMethodException) {
            false
        }
    }
}
