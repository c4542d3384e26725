package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.testing.AppletScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceApiTest {

    @Test
    fun systemInfoSyncAnswersTheDeviceAndWindow() {
        AppletScreen().use { screen ->
            val info = JSONObject(screen.call("getSystemInfoSync")!!)
            assertEquals("android", info.getString("platform"))
            assertEquals("Android 15", info.getString("system"))
            val metrics = screen.activity.resources.displayMetrics
            assertEquals(metrics.widthPixels / metrics.density, info.getDouble("screenWidth").toFloat(), 1f)
            assertTrue(info.getJSONObject("safeArea").getInt("height") > 0)
        }
    }

    @Test
    fun restartWithAnEmptyPathFails() {
        AppletScreen().use { screen ->
            val answer = screen.call("restartMiniProgram", JSONObject().put("path", ""))
            assertTrue(answer, answer!!.contains("\"restartMiniProgram:fail invalid path\""))
        }
    }
}
