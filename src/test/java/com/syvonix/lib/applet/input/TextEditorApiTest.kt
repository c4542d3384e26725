/*
 * Tests the native inputs behind page inputs and textareas: showKeyboard, typing, confirm, update
 * and removal, plus the idcard keypad and the page shifting above the keyboard. Each test runs in
 * onPage, finds the native EditText views by walking the page with editTexts, and reads page
 * events with pageAnswer after each change.
 */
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import android.view.inputmethod.EditorInfo
import com.syvonix.lib.applet.testing.pageAnswer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextEditorApiTest {

    /**
     * Collects every EditText in the tree depth first, so a test can pick its input by the text it
     * holds.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showKeyboardShowsTheInputAndReturnsItsId() = onPage { _, page, call ->
        val style = JSONObject().put("left", 10).put("top", 20).put("width", 200).put("height", 30)
        // The answer echoes the given inputId 5, and an EditText holding the initial value appears
        // in the page.
        val answer = call("showKeyboard", JSONObject().put("inputId", 5).put("value", "hello").put("style", style))!!
        assertTrue(answer, answer.contains("\"inputId\":5"))
        assertTrue(editTexts(page).any { it.text.toString() == "hello" })
    }

    @Test
    fun showKeyboardWithoutInputIdFails() = onPage { _, _, call ->
        val answer = call("showKeyboard", JSONObject().put("value", "hello"))!!
        assertTrue(answer, answer.contains("showKeyboard:fail"))
    }

    @Test
    fun typingConfirmUpdateAndRemoveReachThePage() = onPage { _, page, call ->
        val style = JSONObject().put("left", 10).put("top", 20).put("width", 200).put("height", 30)
        // After showKeyboard with confirmHold set, setText reaches the page as
        // custom_event_setKeyboardValue carrying the new text.
        call("showKeyboard", JSONObject().put("inputId", 5).put("value", "hello").put("confirmHold", true).put("style", style))
        val input = editTexts(page).first { it.text.toString() == "hello" }
        input.setText("hello world")
        val typed = pageAnswer(page)!!
        assertTrue(typed, typed.contains("custom_event_setKeyboardValue") && typed.contains("hello world"))
        // The IME done action sends custom_event_onKeyboardConfirm; updateNativeInput then sets
        // the input's text from the page side.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(pageAnswer(page)!!, pageAnswer(page)!!.contains("custom_event_onKeyboardConfirm"))
        call("updateNativeInput", JSONObject().put("inputId", 5).put("value", "from page"))
        assertEquals("from page", input.text.toString())
        call("removeNativeInput", JSONObject().put("inputId", 5))   // answered only when it fails
        assertFalse(editTexts(page).contains(input))
        // A second removal of the same id finds no input and fails.
        assertTrue(call("removeNativeInput", JSONObject().put("inputId", 5))!!.contains("removeNativeInput:fail"))
    }

    @Test
    fun idCardKeypadTypesIntoTheInput() = onPage { _, page, call ->
        val style = JSONObject().put("left", 10).put("top", 20).put("width", 200).put("height", 30)
        call("showKeyboard", JSONObject().put("inputId", 6).put("value", "").put("type", "idcard").put("style", style))
        // The idcard type shows the host's own keypad; clicking b1, b0 and bX types 10X into the
        // empty input.
        val keypad = page.host.nativeKeyboard()
        assertEquals(View.VISIBLE, keypad.visibility)
        listOf(com.syvonix.lib.applet.R.id.b1, com.syvonix.lib.applet.R.id.b0, com.syvonix.lib.applet.R.id.bX)
            .forEach { keypad.findViewById<View>(it).performClick() }
        assertTrue(editTexts(page).any { it.text.toString() == "10X" })
    }

    @Test
    fun textareaReportsItsLineChanges() = onPage { _, page, call ->
        val style = JSONObject().put("left", 10).put("top", 60).put("width", 200).put("height", 80)
        call("textarea_showKeyboard", JSONObject().put("inputId", 9).put("value", "one").put("style", style))
        val area = editTexts(page).first { it.text.toString() == "one" }
        // Going from one line to three reports custom_event_onTextareaLineChange for inputId 9.
        area.setText("one\ntwo\nthree")
        val event = pageAnswer(page)!!
        assertTrue(event, event.contains("custom_event_onTextareaLineChange") && event.contains("\"inputId\":9"))
    }

    @Test
    fun pageShiftsAboveTheKeyboardAndBack() = onPage { screen, page, call ->
        val style = JSONObject().put("left", 10).put("top", 400).put("width", 200).put("height", 30)
        call("showKeyboard", JSONObject().put("inputId", 3).put("value", "low").put("style", style))
        screen.idle()
        val webView = page.pageCore.pageWebView.innerView
        assertEquals(0f, webView.translationY)   // no keyboard on screen: the page stays
        // The window's keyboard measure reports a keyboard, then none while the input keeps its focus.
        val keyboard = page.pageCore.keyboardHeightProvider
        val orientation = screen.activity.orientation
        // A keyboard height of half the root view gives the WebView a negative translationY; a
        // height of 0 brings it back to 0.
        keyboard.updateOrientation(page.rootView.height / 2, orientation, true)
        assertTrue(webView.translationY.toString(), webView.translationY < 0)
        keyboard.updateOrientation(0, orientation, true)
        assertEquals(0f, webView.translationY)
    }
}
