/*
 * Drives the applet's location and Bluetooth APIs through an AppletScreen under Robolectric. Each
 * API is called by name, and the JSON answers and events the applet writes back are read from the
 * script log that ScriptLogWebView collects. Location tests feed fixes through the shadow
 * LocationManager and watch its listener set as the screen pauses and resumes. BLE tests shape a
 * remote device or a local GATT server with shadow objects, then read, write and subscribe through
 * the APIs. The log outlives a single test, so clearScripts empties it before each one, and
 * helpers count positions in it to look only at events sent after a given point.
 */
package com.syvonix.lib.applet.api.location

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.ScriptLogWebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/** Continuous location (foreground, background, the screen's lifecycle) and the BLE central and peripheral jobs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogWebView::class])
class LocationUpdateBleTest {

    /**
     * These three are getters, so each use fetches from the current Robolectric application
     * instead of holding an object captured when the test class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val locations get() = app.getSystemService(LocationManager::class.java)
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * The log every helper reads; it is emptied in clearScripts so one test's events never satisfy
     * another test's assertions.
     */
    private val scripts = ScriptLogWebView.scripts

    @Before
    fun clearScripts() = scripts.clear()

    /**
     * Cuts the JSON argument out of a callback script: from just after the first comma to the last
     * closing parenthesis, so "cb(3,{\"errMsg\":\"x:ok\"})" gives {"errMsg":"x:ok"}; a null script
     * throws through !!.
     */
    private fun answerOf(script: String?): JSONObject =
        JSONObject(script!!.substring(script.indexOf(',') + 1, script.lastIndexOf(')')))

    /** The events named [name] sent since [from] (an index into the script log). */
    private fun events(name: String, from: Int = 0) = scripts.drop(from).filter { it.contains("'$name'") || it.contains("\"$name\"") }

    /**
     * Builds the screen first and grants the location and Bluetooth permissions on the application
     * afterwards; with autoAuthorize false a scope request shows a dialog instead of being
     * granted.
     */
    private fun screen(autoAuthorize: Boolean = true) = AppletScreen(configure = { put("appletAutoAuthorize", autoAuthorize) }).also {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    }

    /** A network fix; a later one (by [after] ms) of the same accuracy replaces the best so far. */
    private fun fix(latitude: Double, after: Long = 0) = Location(LocationManager.NETWORK_PROVIDER).apply {
        // Longitude and accuracy are the same on every fix, so latitude is the only value the
        // tests compare; time is wall clock plus after, so fix(22.6, 2000) is two seconds newer
        // than fix(22.5).
        this.latitude = latitude; longitude = 113.9; accuracy = 20f; time = System.currentTimeMillis() + after
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    /**
     * The in-use indicator counts as shown when the first child of the capsule view is VISIBLE.
     */
    private fun inUse(screen: AppletScreen) = screen.activity.appHost!!.capsuleView.getChildAt(0).visibility == View.VISIBLE

    @Test
    fun locationUpdateSendsEachFixShowsInUseAndStops() = screen().use { screen ->
        assertEquals("startLocationUpdate:ok", answerOf(screen.call("startLocationUpdate")).getString("errMsg"))
        // Starting updates shows the indicator at once, before any fix arrives.
        assertTrue(inUse(screen))
        // Index 0 and 1 give offsets of 0 and 2000 ms, so the second fix is newer than the first
        // and is the one reported.
        listOf(22.5, 22.6).forEachIndexed { i, it ->
            shadowOf(locations).simulateLocation(fix(it, i * 2000L))
            // Idling lets the delivered fix reach the bridge before the last onLocationChange
            // event is read.
            screen.idle()
            assertEquals(it, answerOf(events("onLocationChange").last()).getDouble("latitude"), 1e-6)
        }
        // Stopping must remove every listener from the LocationManager, not only stop forwarding
        // events.
        assertEquals("stopLocationUpdate:ok", answerOf(screen.call("stopLocationUpdate")).getString("errMsg"))
        assertTrue(shadowOf(locations).locationUpdateListeners.isEmpty())
        screen.idle(4)   // the indicator goes 3 s after the last use
        assertTrue(!inUse(screen))
        // A second stop fails because updates are already off.
        assertEquals("stopLocationUpdate:fail location update not enabled",
            answerOf(screen.call("stopLocationUpdate")).getString("errMsg"))
    }

    /**
     * A foreground update follows the screen's lifecycle, while a background update keeps
     * delivering through the foreground service after the screen pauses.
     */
    @Test
    fun foregroundUpdatePausesWithTheScreenBackgroundUpdateRunsInTheForegroundService() = screen().use { screen ->
        screen.call("startLocationUpdate")
        // Pausing the screen unregisters the foreground update, and resuming registers it again.
        screen.controller.pause()
        assertTrue(shadowOf(locations).locationUpdateListeners.isEmpty())
        screen.controller.resume()
        assertTrue(shadowOf(locations).locationUpdateListeners.isNotEmpty())

        // Clearing the started services makes nextStartedService return the service the background
        // call starts, not one started earlier.
        shadowOf(app).clearStartedServices()
        assertEquals("startLocationUpdateBackground:ok", answerOf(screen.call("startLocationUpdateBackground")).getString("errMsg"))
        assertEquals(FinAppLocationForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        screen.controller.pause()
        // Events are counted from this index, so single() proves exactly one fix reached the
        // applet while the screen was paused.
        val before = scripts.size
        shadowOf(locations).simulateLocation(fix(22.7))
        screen.idle()
        assertEquals(22.7, answerOf(events("onLocationChange", before).single()).getDouble("latitude"), 1e-6)
        screen.controller.resume()
        // Stopping updates also stops the foreground service that the background call started.
        screen.call("stopLocationUpdate")
        assertEquals(FinAppLocationForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * Without auto-authorization the background call asks for the scope in a dialog, and pressing
     * its negative button denies it.
     */
    @Test
    fun backgroundUpdateAsksTheBackgroundScopeAndADenialStartsNothing() = screen(autoAuthorize = false).use { screen ->
        screen.call("startLocationUpdateBackground")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        screen.idle()
        // The answer comes after the dialog, so it is read from the last script the service
        // WebView evaluated, not from the call's return.
        assertEquals("startLocationUpdateBackground:fail auth deny",
            answerOf(shadowOf(screen.serviceWebView).lastEvaluatedJavascript).getString("errMsg"))
        // The denial is stored: the scope list holds exactly one decision, and it is the
        // background location scope.
        val decided = AppletScopeManager(screen.activity, "YOUR_APPLET_ID").getAppletScopeList(false).single()
        assertEquals(AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND, decided.scope)
        // A denial registers no location listener.
        assertTrue(shadowOf(locations).locationUpdateListeners.isEmpty())
    }

    // ---- BLE ----

    private val device = "00:11:22:33:44:55"
    /**
     * The 16-bit ids 180D and 2A37 from ids, written in full in the Bluetooth base UUID; tests
     * compare the API's uuids against these.
     */
    private val serviceId = "0000180D-0000-1000-8000-00805F9B34FB"
    private val characteristicId = "00002A37-0000-1000-8000-00805F9B34FB"
    /**
     * A getter, so each use builds a new object; the put calls later in the tests add state, type
     * or mtu to that use only and never to the next.
     */
    private val ids get() = JSONObject().put("deviceId", device).put("serviceId", "180D").put("characteristicId", "2A37")

    /**
     * Reads errCode from a callback script; 0 is the answer for success in these tests.
     */
    private fun errCode(script: String?) = answerOf(script).getInt("errCode")

    /**
     * The shadow adapter is switched on and set to STATE_ON before openBluetoothAdapter, which is
     * expected to answer errCode 0.
     */
    private fun openAdapter(screen: AppletScreen) {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        assertEquals(0, errCode(screen.call("openBluetoothAdapter")))
    }

    /** Connects the device, which offers a heart-rate service whose characteristic reads, writes, notifies and indicates. */
    private fun connect(screen: AppletScreen): BluetoothGatt {
        openAdapter(screen)
        val remote = adapter.getRemoteDevice(device)
        // The interceptor runs when the code connects a GATT client, so the service is in place
        // before discovery starts.
        shadowOf(remote).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.fromString(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(characteristicId),
                    PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY or PROPERTY_INDICATE, 0).apply {
                    // 0x2902 is the Client Characteristic Configuration descriptor;
                    // notifyBLECharacteristicValueChange writes its enable and disable values into
                    // it.
                    addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), 0))
                })
            })
            // The device answers later, as a radio does.
            Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(device) }
        }
        // The connect call is expected to answer errCode 0 only after the posted connection and
        // the discovery have run.
        assertEquals(0, errCode(screen.call("createBLEConnection", JSONObject().put("deviceId", device))))
        // Exactly one GATT client was opened for the device; the tests drive it through its
        // shadow.
        return shadowOf(remote).bluetoothGatts.single()
    }

    @Test
    fun bleDeviceConnectsListsServicesAndCharacteristicsAndCloses() = screen().use { screen ->
        val gatt = connect(screen)
        // Exactly one state event has been sent, and it reports the device as connected.
        assertTrue(events("onBLEConnectionStateChange").single().contains("\"connected\":true"))
        // Services are discovered once on connect, so the call is answered once.
        assertEquals(1, scripts.count { it.contains("createBLEConnection:ok") })
        // Services are listed with their full uppercase uuid even though the call names the
        // service by its short id.
        val service = answerOf(screen.call("getBLEDeviceServices", ids)).getJSONArray("services").getJSONObject(0)
        assertEquals(serviceId, service.getString("uuid"))
        // The four property flags reported come from the properties given to the characteristic in
        // connect.
        val properties = answerOf(screen.call("getBLEDeviceCharacteristics", ids))
            .getJSONArray("characteristics").getJSONObject(0).getJSONObject("properties")
        assertTrue(properties.getBoolean("read") && properties.getBoolean("write") && properties.getBoolean("notify") && properties.getBoolean("indicate"))
        // The connection's timeout went with the connect: nothing answers 10012 later.
        val before = scripts.size
        // Advancing the main looper 33 seconds runs every task delayed up to then, so a timeout
        // still pending would show up as 10012 in the log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33))
        assertTrue(scripts.drop(before).none { it.contains("10012") })

        // Closing closes the GATT client, sends a disconnected event, and leaves later calls for
        // the device answering 10006.
        assertEquals(0, errCode(screen.call("closeBLEConnection", ids)))
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(events("onBLEConnectionStateChange").last().contains("\"connected\":false"))
        assertEquals(10006, errCode(screen.call("getBLEDeviceServices", ids)))
    }

    /**
     * No connection interceptor is set, so the device is never reported connected.
     */
    @Test
    fun aDeviceThatNeverConnectsAnswersTheTimeout() = screen().use { screen ->
        openAdapter(screen)
        // With a 1000 ms timeout the call answers 10012, and the GATT client it opened is closed.
        assertEquals(10012, errCode(screen.call("createBLEConnection", JSONObject().put("deviceId", device).put("timeout", 1000))))
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(device)).bluetoothGatts.single()).isClosed)
    }

    @Test
    fun readWriteNotifyMtuAndRssiOnAConnectedDevice() = screen().use { screen ->
        val gatt = connect(screen)
        // The characteristic object belongs to the client's discovered service, so setting its
        // value is what a read returns.
        val characteristic = gatt.getService(UUID.fromString(serviceId)).getCharacteristic(UUID.fromString(characteristicId))
        characteristic.value = byteArrayOf(1, 2, 3)
        screen.call("readBLECharacteristicValue", ids)
        // The bytes 1, 2, 3 arrive Base64-encoded as "AQID" in a value-change event, and the
        // read's ok answer is also sent.
        assertEquals("AQID", answerOf(events("onBLECharacteristicValueChange").single()).getString("value"))
        assertTrue(scripts.any { it.contains("\"errCode\":0,\"errMsg\":\"readBLECharacteristicValue:ok\"") })

        // "CQg=" decodes to the bytes 9 and 8, which must be what reaches the GATT client.
        assertEquals(0, errCode(screen.call("writeBLECharacteristicValue", ids.put("value", "CQg="))))
        assertArrayEquals(byteArrayOf(9, 8), shadowOf(gatt).latestWrittenBytes)

        // The descriptor gets what the call asks for: notification, indication (the default type), off.
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        // Each entry calls with its params and checks the bytes last written, which for these
        // calls go to the 0x2902 descriptor; the second entry omits type, which gives indication.
        mapOf(
            ids.put("state", true).put("type", "notification") to BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
            ids.put("state", true) to BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
            ids.put("state", false).put("type", "notification") to BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE,
        ).forEach { (params, written) ->
            assertEquals(0, errCode(screen.call("notifyBLECharacteristicValueChange", params)))
            assertArrayEquals(written, shadowOf(gatt).latestWrittenBytes)
        }
        // A change the device pushes on its own arrives as a value-change event: byte 7 is "Bw==".
        characteristic.value = byteArrayOf(7)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(7))
        assertEquals("Bw==", answerOf(events("onBLECharacteristicValueChange").last()).getString("value"))

        // An MTU of 185 is echoed back, and 20, below the minimum of 22, is rejected with that
        // minimum in the message.
        assertEquals(185, answerOf(screen.call("setBLEMTU", ids.put("mtu", 185))).getInt("mtu"))
        assertEquals("setBLEMTU:fail invalid_data,DEFAULT_MIN_MTU=22", answerOf(screen.call("setBLEMTU", ids.put("mtu", 20))).getString("errMsg"))
        // The RSSI set on the shadow is the RSSI the API reports.
        shadowOf(gatt).setRssi(-42)
        assertEquals(-42, answerOf(screen.call("getBLEDeviceRSSI", ids)).getInt("RSSI"))
    }

    /**
     * Reads a private field of the plugin registered for createBLEPeripheralServer by reflection;
     * if the field is renamed, getDeclaredField throws NoSuchFieldException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> pluginField(screen: AppletScreen, name: String): T {
        val plugin = screen.activity.appHost!!.appletController.getApiManager().apisManager.getApi("createBLEPeripheralServer")!!
        return plugin.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(plugin) as T
    }

    @Test
    fun peripheralServerTakesServicesAfterARemovalAndNoneOnceClosed() = screen().use { screen ->
        openAdapter(screen)
        // Every later call names the server by the id this answer returns.
        val server = JSONObject().put("serverId", answerOf(screen.call("createBLEPeripheralServer")).getString("serverId"))
        // Copying server into a new object keeps the serverId-only object unchanged for the close
        // calls below.
        val add = JSONObject(server.toString()).put("service", JSONObject().put("uuid", "180D").put("characteristics", JSONArray()))
        assertEquals(0, errCode(screen.call("addBLEPeripheralService", add)))
        // Removing the service by its uuid frees that uuid, so adding the same service again
        // succeeds.
        assertEquals(0, errCode(screen.call("removeBLEPeripheralService", JSONObject(server.toString()).put("serviceId", "180D"))))
        assertEquals(0, errCode(screen.call("addBLEPeripheralService", add)))
        assertEquals("closeBLEPeripheralServer:ok", answerOf(screen.call("closeBLEPeripheralServer", server)).getString("errMsg"))
        // Once closed, the server refuses new services and a second close, both with 10004.
        assertEquals(10004, errCode(screen.call("addBLEPeripheralService", add)))
        assertEquals(10004, errCode(screen.call("closeBLEPeripheralServer", server)))
    }

    @Test
    fun peripheralServerAdvertisesItsServiceAnswersReadAndWriteRequestsAndNotifies() = screen().use { screen ->
        openAdapter(screen)
        val serverId = answerOf(screen.call("createBLEPeripheralServer")).getString("serverId")
        // One characteristic, 2A37, starts with the value "AQID" (the bytes 1, 2, 3) and allows
        // reads and writes.
        val service = JSONObject().put("uuid", "180D").put("characteristics", JSONArray().put(JSONObject()
            .put("uuid", "2A37").put("value", "AQID")
            .put("properties", JSONObject().put("read", true).put("write", true))
            .put("permission", JSONObject().put("readable", true).put("writeable", true))))
        assertEquals(0, errCode(screen.call("addBLEPeripheralService", JSONObject().put("serverId", serverId).put("service", service))))
        // gattServers maps each serverId to the BluetoothGattServer that holds its services.
        val server = pluginField<Map<String, BluetoothGattServer>>(screen, "gattServers").getValue(serverId)
        val characteristic = server.getService(UUID.fromString(serviceId)).getCharacteristic(UUID.fromString(characteristicId))

        // The advertised service uuid must reach the LE advertiser in full form.
        screen.call("startBLEPeripheralAdvertising", JSONObject().put("advertiseRequest", JSONObject().put("serviceUuids", JSONArray().put("180D"))))
        assertEquals(serviceId, shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids.single().toString().uppercase())
        // The advertising answer waits for AdvertiseCallback, so the test calls onStartSuccess
        // itself and then finds errCode 0 in the last script.
        pluginField<List<AdvertiseCallback>>(screen, "advertiseCallbacks").single().onStartSuccess(null)
        assertEquals(0, errCode(shadowOf(screen.serviceWebView).lastEvaluatedJavascript))

        // A second device acts as the central that connects to the local server.
        val central = adapter.getRemoteDevice("66:55:44:33:22:11")
        shadowOf(server).notifyConnection(central)
        assertTrue(events("onBLEPeripheralConnectionStateChanged").single().contains("\"connected\":true"))
        // A read request is answered with the characteristic's value, 1, 2, 3, and the applet is
        // told which server got it.
        shadowOf(server).gattServerCallback.onCharacteristicReadRequest(central, 1, 0, characteristic)
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(server).responses.last())
        assertTrue(events("onCharacteristicReadRequest").single().contains(serverId))
        // A write request that needs a response, at offset 0, is answered with the written byte
        // and passed on as "Bw==".
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 2, characteristic, false, true, 0, byteArrayOf(7))
        assertArrayEquals(byteArrayOf(7), shadowOf(server).responses.last())
        assertEquals("Bw==", answerOf(events("onCharacteristicWriteRequest").single()).getString("value"))

        // A value written with needNotify goes to the connected centrals, which the manager lists.
        shadowOf(app.getSystemService(BluetoothManager::class.java)).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, central)
        // "CQ==" decodes to the single byte 9, which must become the characteristic's value.
        val write = JSONObject().put("serverId", serverId).put("serviceId", "180D").put("characteristicId", "2A37").put("value", "CQ==").put("needNotify", true)
        assertEquals(0, errCode(screen.call("writeBLEPeripheralCharacteristicValue", write)))
        assertArrayEquals(byteArrayOf(9), characteristic.value)
    }
}
