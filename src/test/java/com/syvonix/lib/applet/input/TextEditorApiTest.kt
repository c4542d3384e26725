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
import com.syvonix.lib.applet.testing.onPage
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextEditorApiTest {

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
