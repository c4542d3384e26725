/*
 * Drives four bridge APIs through an AppletScreen and checks only the failure each one answers
 * when its precondition is not met. The four cases are NFC connect with no tag present, a
 * Bluetooth device query with no prior open call, reportEvent without an eventId, and initVConsole
 * without enabling debug. Each test calls the API by name, cuts the JSON answer out of the
 * returned callback script with answerOf, and asserts on errCode or on the errMsg prefix.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.testing.AppletScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The NFC, Bluetooth, report and vConsole APIs through the service's JS bridge. */
@RunWith(RobolectricTestRunner::class)
class NfcBluetoothReportConsoleApiTest {

    /** The JSON answer inside the callback script the program evaluates. */
    private fun answerOf(script: String?): JSONObject {
        requireNotNull(script)
        // The answer is the text after the first comma up to the last ')', so a script shaped like
        // f(7,{"errCode":1}) yields {"errCode":1}. A script with no comma or no ')' makes
        // substring throw.
        return JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')')))
    }

    @Test
    fun nfcConnectWithoutTagFailsWithTagNotDiscovered() = AppletScreen().use { screen ->
        val answer = answerOf(screen.call("NFCConnect", JSONObject().put("tech", "NFC-A")))
        assertEquals(13013, answer.getInt("errCode"))
    }

    @Test
    fun bluetoothCallBeforeOpenFailsNotInit() = AppletScreen().use { screen ->
        val answer = answerOf(screen.call("getBluetoothDevices"))
        assertEquals(10000, answer.getInt("errCode"))
    }

    @Test
    fun reportEventWithoutEventIdFails() = AppletScreen().use { screen ->
        val answer = answerOf(screen.call("reportEvent", JSONObject().put("data", JSONObject().put("a", 1))))
        assertTrue(answer.getString("errMsg"), answer.getString("errMsg").startsWith("reportEvent:fail"))
    }

    @Test
    fun initVConsoleWithDebugOffFails() = AppletScreen().use { screen ->
        val answer = answerOf(screen.call("initVConsole"))
        assertTrue(answer.getString("errMsg"), answer.getString("errMsg").startsWith("initVConsole:fail"))
    }
}
