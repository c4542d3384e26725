package com.syvonix.lib.applet.keyboardaccessory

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
import org.junit.Assert.assertEquals

@RunWith(RobolectricTestRunner::class)
class KeyboardAccessoryPageApiTest {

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

    private fun accessory(id: String, height: Int) =
        JSONObject().put("id", id).put("inputId", 7).put("hide", false).put("style", JSONObject().put("height", height))

    @Test
    fun insertThenUpdateChangesTheStrip() = onPage { screen, page, call ->
        val inserted = call("insertKeyboardAccessory", accessory("bar", 40))!!
        assertTrue(inserted, inserted.contains("insertKeyboardAccessory:ok"))
        val updated = call("updateKeyboardAccessory", accessory("bar", 80))!!
        assertTrue(updated, updated.contains("updateKeyboardAccessory:ok"))
        val view = page.pageCore.keyboardAccessoryManager.getKeyboardAccessory(7)!!
        val density = screen.activity.resources.displayMetrics.density
        assertEquals((80 * density).toInt(), view.layoutParams.height)
    }

    @Test
    fun updateOfAnUnknownIdFails() = onPage { _, _, call ->
        call("insertKeyboardAccessory", accessory("bar", 40))
        val answer = call("updateKeyboardAccessory", accessory("other", 80))!!
        assertTrue(answer, answer.contains("updateKeyboardAccessory:fail The keyboard-accessory was not found"))
    }
}
