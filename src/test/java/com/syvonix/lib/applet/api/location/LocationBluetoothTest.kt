/*
 * Tests getLocation and the Bluetooth adapter and beacon calls through an AppletScreen, with
 * Robolectric shadows supplying location fixes, providers, the Bluetooth adapter, its LE scanner
 * and started services. screen() builds an auto-authorizing screen and grants location and
 * Bluetooth permissions before any call. The getLocation helper compares the last evaluated script
 * before and after a call and advances the main looper 26 s, one second past the 25 s timeout, so
 * a live fix, a last-known fallback and a timeout failure all end in an answer. answerOf reads the
 * callback's JSON argument out of a script.
 */
package com.syvonix.lib.applet.api.location

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcel
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.mop.plugins.R
import org.altbeacon.beacon.Beacon
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** getLocation's coordinate types and timeout, and the Bluetooth adapter jobs, through the JS bridge. */
@RunWith(RobolectricTestRunner::class)
class LocationBluetoothTest {

    /**
     * Getters, so each use reads the current test's application and LocationManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val locations get() = app.getSystemService(LocationManager::class.java)

    private fun answerOf(script: String?): JSONObject {
        // A missing script fails here with IllegalArgumentException instead of in substring.
        requireNotNull(script)
        // The JSON runs from after the first comma to the last ')', so cb(7,{"a":1}) yields
        // {"a":1}; this relies on no comma coming before the JSON.
        return JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')')))
    }

    /**
     * The screen is configured with appletAutoAuthorize, and fine and coarse location plus
     * Bluetooth scan and connect permissions are granted before any call is made.
     */
    private fun screen() = AppletScreen(configure = { put("appletAutoAuthorize", true) }).also {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    /**
     * Every fix is at 22.5, 113.9 with 20 m accuracy and the current time.
     */
    private fun fix(provider: String) = Location(provider).apply {
        latitude = 22.5; longitude = 113.9; accuracy = 20f; time = System.currentTimeMillis()
    }

    /** Calls getLocation, lets [whileWaiting] act, then waits out the 25 s timeout if needed. */
    private fun getLocation(screen: AppletScreen, params: JSONObject, whileWaiting: () -> Unit = {}): JSONObject {
        // The script from before the call; if no new script appears, an empty JSONObject comes
        // back and the test's first getString fails.
        val before = shadowOf(screen.serviceWebView).lastEvaluatedJavascript
        screen.call("getLocation", params)
        // Fixes are simulated here, after the call and before the looper is advanced.
        whileWaiting()
        // Runs main-looper work due within 26 s, so the 25 s timeout fires if nothing answered
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        screen.idle()
        val after = shadowOf(screen.serviceWebView).lastEvaluatedJavascript
        return if (after == before) JSONObject() else answerOf(after)
    }

    @Test
    fun gcj02ConvertsTheFix() = screen().use { screen ->
        val answer = getLocation(screen, JSONObject().put("type", "gcj02")) {
            // The fix comes from the network provider while the call waits.
            shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER))
        }
        assertEquals("gcj02", answer.getString("type"))
        // The GCJ-02 offset near 22.5N 113.9E is a few hundred metres, never zero.
        assertTrue(Math.abs(answer.getDouble("latitude") - 22.5) in 1e-4..0.01)
        assertTrue(Math.abs(answer.getDouble("longitude") - 113.9) in 1e-4..0.01)
    }

    @Test
    fun timeoutFallsBackToTheLastKnownFix() = screen().use { screen ->
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER))
        val answer = getLocation(screen, JSONObject().put("isHighAccuracy", true))
        // The fallback answers in wgs84 with the stored latitude unchanged.
        assertEquals("wgs84", answer.getString("type"))
        assertEquals(22.5, answer.getDouble("latitude"), 1e-6)
    }

    @Test
    fun aPlainFixComesFromGpsWithoutANetworkProvider() = screen().use { screen ->
        shadowOf(locations).removeProvider(LocationManager.NETWORK_PROVIDER)
        val answer = getLocation(screen, JSONObject()) {
            shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER))
        }
        assertEquals(answer.toString(), 22.5, answer.getDouble("latitude"), 1e-6)
    }

    @Test
    fun allProvidersOffFailsWithTheOpenServiceTipAtTimeout() = screen().use { screen ->
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val answer = getLocation(screen, JSONObject())
        // The failure text ends with the app's open-location-service tip string.
        assertEquals("getLocation:fail " + app.getString(R.string.fin_mop_plugins_open_location_service_tip), answer.getString("errMsg"))
    }

    @Test
    fun openWhileOffFailsThenStateDiscoveryAndClose() = screen().use { screen ->
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A disabled adapter makes openBluetoothAdapter fail with errCode 10001.
        shadowOf(adapter).setEnabled(false)
        assertEquals(10001, answerOf(screen.call("openBluetoothAdapter")).getInt("errCode"))
        shadowOf(adapter).setEnabled(true)
        // Enabled with state ON, the same call succeeds with errCode 0.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        assertEquals(0, answerOf(screen.call("openBluetoothAdapter")).getInt("errCode"))
        assertFalse(answerOf(screen.call("getBluetoothAdapterState")).getBoolean("discovering"))

        assertEquals(0, answerOf(screen.call("startBluetoothDevicesDiscovery")).getInt("errCode"))
        // single() fails unless discovery registered exactly one LE scan callback.
        val scanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        val state = answerOf(screen.call("getBluetoothAdapterState"))
        assertTrue(state.getBoolean("available") && state.getBoolean("discovering"))
        // A scan result for a fixed device at RSSI -60 is fed to that callback directly.
        scanCallback.onScanResult(1, ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -60, 0L))
        screen.idle()
        // After idle, the device's address must have reached the script.
        assertTrue(shadowOf(screen.serviceWebView).lastEvaluatedJavascript!!.contains("00:11:22:33:44:55"))

        screen.call("stopBluetoothDevicesDiscovery")
        // Stopping discovery must unregister the scan callback.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertFalse(answerOf(screen.call("getBluetoothAdapterState")).getBoolean("discovering"))
        assertEquals(0, answerOf(screen.call("closeBluetoothAdapter")).getInt("errCode"))
        // Once the adapter is closed, getBluetoothDevices fails with errCode 10000.
        assertEquals(10000, answerOf(screen.call("getBluetoothDevices")).getInt("errCode"))
    }

    /** An iBeacon as BeaconService's ranging hands it over: uuid, major 7, minor 9. */
    private fun beacon(uuid: String): Beacon {
        val parcel = Parcel.obtain()
        val u = java.util.UUID.fromString(uuid)
        // The writes follow the order Beacon.CREATOR reads them: an identifier count of 3, then
        // each identifier as a byte array.
        parcel.writeInt(3)
        // The UUID as 16 bytes, its most significant half first, in ByteBuffer's default
        // big-endian order.
        parcel.writeByteArray(java.nio.ByteBuffer.allocate(16).putLong(u.mostSignificantBits).putLong(u.leastSignificantBits).array())
        // Major as two big-endian bytes: {0, 7} reads as 7; minor {0, 9} reads as 9.
        parcel.writeByteArray(byteArrayOf(0, 7))
        parcel.writeByteArray(byteArrayOf(0, 9))
        parcel.writeInt(-70); parcel.writeInt(-59); parcel.writeString("00:11:22:33:44:66")
        // The position is reset to the start so CREATOR reads what was just written.
        parcel.setDataPosition(0)
        // The parcel is recycled once the Beacon has been built from it.
        return Beacon.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun beaconDiscoveryStartsTheServiceReportsUpdatesAndStops() = screen().use { screen ->
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        screen.call("openBluetoothAdapter")
        // Clearing the started services makes the next one the service startBeaconDiscovery
        // starts.
        shadowOf(app).clearStartedServices()
        val uuid = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825"
        assertEquals(0, answerOf(screen.call("startBeaconDiscovery", JSONObject().put("uuids", JSONArray().put(uuid)))).getInt("errCode"))
        // The started service carries the action startBeaconDiscovery.
        assertEquals("startBeaconDiscovery", shadowOf(app).nextStartedService.action)
        // The beacon list arrives by an ACTION_BEACON_UPDATE broadcast, and after idle it must
        // produce an onBeaconUpdate script.
        app.sendBroadcast(Intent("ACTION_BEACON_UPDATE").putParcelableArrayListExtra("beacons", arrayListOf(beacon(uuid))))
        screen.idle()
        assertTrue(shadowOf(screen.serviceWebView).lastEvaluatedJavascript!!.contains("onBeaconUpdate"))
        val found = answerOf(screen.call("getBeacons")).getJSONArray("beacons").getJSONObject(0)
        // Upper-cased before comparing, so the check does not depend on the case the program
        // reports.
        assertEquals(uuid, found.getString("uuid").uppercase())
        assertEquals(7, found.getInt("major"))
        assertEquals(9, found.getInt("minor"))
        assertEquals(0, answerOf(screen.call("stopBeaconDiscovery")).getInt("errCode"))
        // Stopping starts the service again with action stopBeaconDiscovery.
        assertEquals("stopBeaconDiscovery", shadowOf(app).nextStartedService.action)
        // A second stop, with discovery already stopped, fails with errCode 11004.
        assertEquals(11004, answerOf(screen.call("stopBeaconDiscovery")).getInt("errCode"))
    }
}
