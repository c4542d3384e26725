/*
 * Runs a started background service that ranges nearby beacons with the AltBeacon library and
 * rebroadcasts each ranging result. Start and stop requests arrive as intents; until the library
 * reports its service connected, they are queued and replayed in arrival order. The connection
 * flag and queue share the service's own lock. onDestroy stops ranging, drops queued requests,
 * then detaches the notifier and unbinds.
 */
package com.syvonix.mop.bluetooth

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.log.FLog
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import java.util.ArrayDeque

internal class BeaconService : Service() {
    /**
     * Read and written under the same lock as pendingActions, so each request is either run at
     * once or queued, never missed between the check and the add.
     */
    private var beaconConnected: Boolean = false
    // Actions received before the beacon service is connected wait here
    private val pendingActions = ArrayDeque<() -> Unit>()
    private lateinit var beaconManager: BeaconManager
    private lateinit var beaconConsumer: BeaconConsumer
    private var beacons: List<Beacon> = emptyList()
    /**
     * Remembered so stopDiscovery knows which region to stop; null means this service started no
     * ranging.
     */
    private var region: Region? = null
    private lateinit var rangeNotifier: RangeNotifier

    override fun onCreate() {
        super.onCreate()
        beaconConsumer = object : BeaconConsumer {
            override fun getApplicationContext(): Context {
                return this@BeaconService.applicationContext
            }

            override fun onBeaconServiceConnect() {
                FLog.d("BeaconService", "onBeaconServiceConnect")
                // Same lock as onStartCommand, so no request can be appended while the queue is
                // being drained.
                synchronized(this@BeaconService) {
                    beaconConnected = true
                    pendingActions.forEach { it.invoke() }
                    pendingActions.clear()
                }
            }

            override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
                FLog.d("BeaconService", "bindService")
                return this@BeaconService.bindService(intent, connection, flags)
            }

            override fun unbindService(connection: ServiceConnection) {
                this@BeaconService.unbindService(connection)
            }
        }
        beaconManager = BeaconManager.getInstanceForApplication(applicationContext)
        // iBeacon layout
        beaconManager.beaconParsers.add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"))
        rangeNotifier = object : RangeNotifier {
            override fun didRangeBeaconsInRegion(collection: MutableCollection<Beacon>, region: Region) {
                FLog.d("BeaconService", "RangeNotifier:$collection")
                beacons = collection.toList()
                // Each ranging callback sends ACTION_BEACON_UPDATE with the beacons as a
                // parcelable list under "beacons", limited by broadcastPermission().
                sendBroadcast(
                    Intent(ACTION_BEACON_UPDATE).apply {
                        putParcelableArrayListExtra("beacons", ArrayList(collection))
                    },
                    broadcastPermission()
                )
            }
        }
        beaconManager.addRangeNotifier(rangeNotifier)
        BeaconManager.setDebug(true)
        // Binding comes last so the parser and notifier are registered before ranging can begin.
        beaconManager.bind(beaconConsumer)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FLog.d("BeaconService", "onStartCommand")
        synchronized(this@BeaconService) {
            // Local function captures the intent so the same dispatch runs now or later from the
            // queue; other actions are ignored.
            fun performAction() {
                when (intent?.action) {
                    START_BEACON_DISCOVERY -> startDiscovery(intent?.getParcelableExtra("region"))
                    STOP_BEACON_DISCOVERY -> stopDiscovery()
                }
            }
            if (beaconConnected) {
                performAction()
            } else {
                pendingActions.add { performAction() }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startDiscovery(region: Region?) {
        // A start request without a "region" extra is dropped.
        region ?: return
        this.region = region
        beaconManager.startRangingBeaconsInRegion(region)
        FLog.d("BeaconService", "startBeaconDiscovery:$region")
    }

    private fun stopDiscovery() {
        // With no active region this does nothing, so a repeated stop is harmless.
        val region = this.region ?: return
        beaconManager.stopRangingBeaconsInRegion(region)
        this.region = null
        FLog.d("BeaconService", "stopBeaconDiscovery")
    }

    override fun onDestroy() {
        synchronized(this@BeaconService) {
            // Before connection, startDiscovery cannot have run, so there is nothing to stop.
            if (beaconConnected) {
                stopDiscovery()
            }
            pendingActions.clear()
        }
        beaconManager.removeRangeNotifier(rangeNotifier)
        beaconManager.unbind(beaconConsumer)
        super.onDestroy()
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        private const val ACTION_BEACON_UPDATE = "ACTION_BEACON_UPDATE"
        private const val START_BEACON_DISCOVERY = "startBeaconDiscovery"
        private const val STOP_BEACON_DISCOVERY = "stopBeaconDiscovery"
    }
}
