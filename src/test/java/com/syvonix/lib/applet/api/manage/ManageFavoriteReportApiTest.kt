/*
 * Calls the applet management, favourites, report and navigation APIs through an AppletScreen and
 * checks the errMsg or data of each JSON answer. The configure block of screenOf sets userId, and
 * the tests expect data for the "manager" and "favourite-user" ids and a failure with no user at
 * all. Favourites are counted before and after a delete, so the delete must change what the next
 * list call returns.
 */
package com.syvonix.lib.applet.api.manage

import com.syvonix.lib.applet.testing.AppletScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Applet management and favourites against the store server stand-in; navigation and report APIs. */
@RunWith(RobolectricTestRunner::class)
class ManageFavoriteReportApiTest {

    /**
     * requireNotNull throws when no script came back; the JSON is the text between the first comma
     * and the last closing parenthesis.
     */
    private fun answerOf(script: String?): JSONObject {
        requireNotNull(script)
        return JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')')))
    }

    private fun screenOf(user: String) = AppletScreen(configure = { put("userId", user) })

    @Test
    fun manageAppletGetListAndVersionsComeFromTheStore() = screenOf("manager").use { screen ->
        val list = answerOf(screen.call("manageAppletGetList")).getJSONObject("data").getJSONObject("data").getJSONArray("list")
        assertEquals("YOUR_APPLET_ID", list.getJSONObject(0).getString("appId"))
        val versions = answerOf(screen.call("manageAppletGetVersions", JSONObject().put("appId", "YOUR_APPLET_ID")))
            .getJSONObject("data").getJSONObject("data").getJSONArray("list")
        // Versions come in this order: release first, then gray.
        assertEquals(listOf("release", "gray"), (0 until versions.length()).map { versions.getJSONObject(it).getString("type") })
    }

    @Test
    fun manageAppletGetListWithoutUserFails() = AppletScreen().use { screen ->
        assertTrue(answerOf(screen.call("manageAppletGetList")).getString("errMsg").startsWith("manageAppletGetList:fail"))
    }

    @Test
    fun favoriteAppletDeleteRemovesTheFavourite() = screenOf("favourite-user").use { screen ->
        fun favourites() = answerOf(screen.call("favoriteAppletGetList")).getJSONObject("data").getJSONArray("list").length()
        assertEquals(1, favourites())
        assertEquals("favoriteAppletDelete:ok", answerOf(screen.call("favoriteAppletDelete", JSONObject().put("appId", "YOUR_APPLET_ID"))).getString("errMsg"))
        assertEquals(0, favourites())
    }

    @Test
    fun reportApisAnswerOk() = AppletScreen().use { screen ->
        val apm = JSONObject().put("eventType", "ErrorType").put("eventName", "jsError").put("payload", JSONObject().put("msg", "x"))
        assertEquals("reportApmMonitor:ok", answerOf(screen.call("reportApmMonitor", apm)).getString("errMsg"))
        val event = JSONObject().put("eventId", "buy").put("data", JSONObject().put("price", 3))
        assertEquals("reportEvent:ok", answerOf(screen.call("reportEvent", event)).getString("errMsg"))
        assertEquals("reportInternalEvent:ok", answerOf(screen.call("reportInternalEvent", JSONObject().put("eventId", "page_show"))).getString("errMsg"))
    }

    @Test
    fun navigatingToItselfFails() = AppletScreen().use { screen ->
        val self = answerOf(screen.call("navigateToMiniProgram", JSONObject().put("appId", "YOUR_APPLET_ID")))
        // The message itself is the assertion text, so a failure shows what the call answered.
        assertTrue(self.getString("errMsg"), self.getString("errMsg").startsWith("navigateToMiniProgram:fail"))
    }
}
