package com.syvonix.lib.applet.picker

import android.view.View
import android.webkit.WebView
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.testing.AppletScreen
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.syvonix.lib.applet.R
import org.json.JSONArray
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PickerApiTest {

    /**
     * Runs [block] with a page on the applet screen and [call], which sends a page API call as the
     * page's JS bridge hands it to the page dispatcher (WebApisManager): the dispatcher's answer,
     * else the script the API evaluated on the page WebView. The screen loads no page yet (nor the
     * applet config the page bridge needs), so one page of the root path goes on the host's page
     * stack, built as the host builds its pages; showing it and closing the screen trip on the host
     * layout's missing capsule (the screen's part, not this area's).
     */
    private fun onPage(block: (screen: AppletScreen, page: AppPage, call: (String, JSONObject) -> String?) -> Unit) {
        val screen = AppletScreen()
        try {
            val host = screen.activity.getHost() as AppHost
            val apis = WebApisManager(host)
            val page = AppPage(screen.activity, host, "pages/index/index", apis, host.appletController.getService(), "appLaunch")
            runCatching { host.pageStack.pushPage(page) }
            screen.idle()
            var id = 0
            block(screen, page) { event, params ->
                var answer: String? = null
                apis.handleEvent(Event(event, params.toString(), (++id).toString())) { answer = it }
                screen.idle()
                answer ?: pageAnswer(page)
            }
        } finally {
            runCatching { screen.close() }
        }
    }

    private fun pageAnswer(page: AppPage): String? =
        shadowOf(page.pageCore.pageWebView.innerView as WebView).lastEvaluatedJavascript

    /** Presses a button of the picker on screen; the answer the page then got. */
    private fun AppletScreen.clickInPicker(page: AppPage, id: Int): String? {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
        return pageAnswer(page)
    }

    @Test
    fun confirmReturnsTheSelectedIndex() = onPage { screen, page, call ->
        call("showPickerView", JSONObject().put("array", JSONArray(listOf("a", "b", "c"))).put("current", 2))
        val answer = screen.clickInPicker(page, R.id.btnConfirm)!!
        assertTrue(answer, answer.contains("showPickerView:ok") && answer.contains("\"index\":2"))
    }

    @Test
    fun cancelFailsAsCancel() = onPage { screen, page, call ->
        call("showPickerView", JSONObject().put("array", JSONArray(listOf("a", "b"))))
        val answer = screen.clickInPicker(page, R.id.btnCancel)!!
        assertTrue(answer, answer.contains("showPickerView:fail cancel"))
    }

    @Test
    fun missingArrayFails() = onPage { _, _, call ->
        val answer = call("showPickerView", JSONObject().put("current", 0))!!
        assertTrue(answer, answer.contains("showPickerView:fail array is required"))
    }

    @Test
    fun timePickerKeepsTheValueWithinStartAndEnd() = onPage { screen, page, call ->
        val late = JSONObject().put("mode", "time").put("start", "09:30").put("end", "18:00").put("value", "20:15")
        call("showDatePickerView", late)
        val lateAnswer = screen.clickInPicker(page, R.id.btnConfirm)!!
        assertTrue(lateAnswer, lateAnswer.contains("\"value\":\"18:00\""))
        call("showDatePickerView", late.put("value", "08:00"))
        val earlyAnswer = screen.clickInPicker(page, R.id.btnConfirm)!!
        assertTrue(earlyAnswer, earlyAnswer.contains("\"value\":\"09:30\""))
    }
}
