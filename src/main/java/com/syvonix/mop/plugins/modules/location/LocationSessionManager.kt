/*
 * Runs one-shot foreground location requests for a host and keeps each running client in a list.
 * Each wrapped callback removes its client on a result or failure; once the list is empty, it
 * tells an AppHost that this manager's location use has ended. Every start notifies that use, and
 * stopAll destroys all clients and ends it.
 */
package com.syvonix.mop.plugins.modules.location

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

class LocationSessionManager(private val host: Host) {
    private val clients: MutableList<LocationClient> by lazy {
        mutableListOf<LocationClient>()
    }
    /**
     * One key per manager, shared by all of its clients, so the host sees a single use however
     * many requests overlap.
     */
    private val usageKey = this.hashCode()

    fun startClient(highAccuracy: Boolean, coordType: CoordType, callback: LocationCallback) {
        // Declared before construction so that the callback can remove this exact client by
        // reference.
        var client: LocationClient? = null
        client = LocationClient(host.activity,
                singleUpdate = true, allowBackground = false, highAccuracy = highAccuracy,
                coordType = coordType, callback = object : LocationCallback {
            override fun onFailure(errMsg: String?) {
                clients.remove(client)
                callback.onFailure(errMsg)
                // Usage is cancelled only once no client is still running.
                if (clients.isEmpty()) cancelUsing()
            }

            override fun onLocationResult(location: Location) {
                clients.remove(client)
                callback.onLocationResult(location)
                if (clients.isEmpty()) cancelUsing()
            }

            // Notifies use on every start, so overlapping requests notify repeatedly under the
            // same key.
            override fun onStartLocation() {
                callback.onStartLocation()
                notifyUsing()
            }
        })
        this.clients.add(client)
        client.startLocation()
    }

    fun stopAll() {
        clients.forEach {
            it.destroy()
        }
        // Clearing after the loop avoids changing the list while iterating. Use is cancelled even
        // when no client was running.
        clients.clear()
        cancelUsing()
    }

    private fun notifyUsing() {
        if (host is AppHost) {
            host.notifyUsingLocation(usageKey)
        }
    }

    private fun cancelUsing() {
        if (host is AppHost) {
            host.cancelUsing(usageKey)
        }
    }
}
