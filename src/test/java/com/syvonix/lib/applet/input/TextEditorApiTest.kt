package com.syvonix.lib.applet.input

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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

@RunWith(RobolectricTestRunner::class)
class TextEditorApiTest {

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

    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showKeyboardShowsTheInputAndReturnsItsId() = onPage { _, page, call ->
        val style = JSONObject().put("left", 10).put("top", 20).put("width", 200).put("height", 30)
        val answer = call("showKeyboard", JSONObject().put("inputId", 5).put("value", "hello").put("style", style))!!
        assertTrue(answer, answer.contains("\"inputId\":5"))
        assertTrue(editTexts(page).any { it.text.toString() == "hello" })
    }

    @Test
    fun showKeyboardWithoutInputIdFails() = onPage { _, _, call ->
        val answer = call("showKeyboard", JSONObject().put("value", "hello"))!!
        assertTrue(answer, answer.contains("showKeyboard:fail"))
    }
}
