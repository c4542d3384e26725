/*
 * Exercises the page picker APIs through onPage, which hands each call to the first page's API
 * dispatcher. A call either fails at once with an answer, or opens a picker dialog. For a dialog,
 * clickInPicker presses one of its buttons, idles the screen so the answer script is evaluated,
 * and reads the last script evaluated on the page WebView. Each test checks substrings of that
 * script (the status text and the JSON value fields) and passes the whole script as the failure
 * message. The time and date tests show that out-of-range values are moved to the nearest bound
 * before they are reported.
 */
package com.syvonix.lib.applet.picker

import android.view.View
import android.webkit.WebView
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.onPage
import com.syvonix.lib.applet.testing.pageAnswer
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

    /** Presses a button of the picker on screen; the answer the page then got. */
    private fun AppletScreen.clickInPicker(page: AppPage, id: Int): String? {
        // getLatestDialog gives the dialog shown most recently, so each click must follow the call
        // that opened its picker; a missing button id ends the test with an exception.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        // Lets the main looper run the click handler and the evaluation of its answer before the
        // page WebView is read.
        idle()
        return pageAnswer(page)
    }

    @Test
    fun confirmReturnsTheSelectedIndex() = onPage { screen, page, call ->
        call("showPickerView", JSONObject().put("array", JSONArray(listOf("a", "b", "c"))).put("current", 2))
        // pageAnswer gives null when nothing was evaluated on the page, and !! turns that into an
        // immediate failure.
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
        // Confirming without moving the columns reports the value the picker kept, so 20:15 comes
        // back as 18:00.
        assertTrue(lateAnswer, lateAnswer.contains("\"value\":\"18:00\""))
        // put changes the same JSONObject and returns it, so mode, start and end stay and only
        // value becomes 08:00, before 09:30.
        call("showDatePickerView", late.put("value", "08:00"))
        val earlyAnswer = screen.clickInPicker(page, R.id.btnConfirm)!!
        assertTrue(earlyAnswer, earlyAnswer.contains("\"value\":\"09:30\""))
    }

    @Test
    fun multiPickerReturnsTheIndexOfEachColumn() = onPage { screen, page, call ->
        val columns = JSONArray().put(JSONArray(listOf("a", "b"))).put(JSONArray(listOf("x", "y", "z")))
        // [1,2] selects "b" and "z", the last entry of each column, and both indexes come back in
        // order.
        call("showMultiPickerView", JSONObject().put("array", columns).put("current", JSONArray(listOf(1, 2))))
        val answer = screen.clickInPicker(page, R.id.btnConfirm)!!
        assertTrue(answer, answer.contains("showMultiPickerView:ok") && answer.contains("\"current\":[1,2]"))
    }

    @Test
    fun updateWithoutAMultiPickerFails() = onPage { _, _, call ->
        val answer = call("updateMultiPickerView", JSONObject().put("column", 0).put("current", 0))!!
        assertTrue(answer, answer.contains("updateMultiPickerView:fail no picker shown"))
    }

    @Test
    fun datePickerKeepsTheDateWithinTheEndDay() = onPage { screen, page, call ->
        val params = JSONObject().put("start", "2020-01-01").put("end", "2025-02-15").put("value", "2025-03-20")
        call("showDatePickerView", params)
        val day = screen.clickInPicker(page, R.id.btnConfirm)!!
        // The day is clamped to the end, 2025-02-15.
        assertTrue(day, day.contains("showDatePickerView:ok") && day.contains("\"value\":\"2025-02-15\""))
        // The same mutated params, now with month precision: the clamped value comes back as year
        // and month only.
        call("showDatePickerView", params.put("fields", "month"))
        val month = screen.clickInPicker(page, R.id.btnConfirm)!!
        assertTrue(month, month.contains("\"value\":\"2025-02\""))
        // A start of month precision still keeps the day of a value within it.
        call("showDatePickerView", JSONObject().put("start", "2025-02").put("end", "2025-12-31").put("value", "2025-02-20"))
        val later = screen.clickInPicker(page, R.id.btnConfirm)!!
        // 2025-02-20 lies inside the start month and before the end, so it comes back unchanged.
        assertTrue(later, later.contains("\"value\":\"2025-02-20\""))
    }
}
