/*
 * Tests drive the keyboard-accessory page APIs through the call function that onPage hands over,
 * whose answer string is checked for "<api>:ok" or "<api>:fail ...". An accessory is matched by
 * its id on update and remove, and by its inputId on show, hide and the manager's lookup. Heights
 * go in as dp and are compared as pixels, that is the dp value times the display density,
 * truncated to an Int.
 */
package com.syvonix.lib.applet.keyboardaccessory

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
import org.junit.Assert.assertEquals

@RunWith(RobolectricTestRunner::class)
class KeyboardAccessoryPageApiTest {

    /**
     * Every accessory made here uses inputId 7 and is not hidden, so only the id and the dp height
     * differ between the calls of a test.
     */
    private fun accessory(id: String, height: Int) =
        JSONObject().put("id", id).put("inputId", 7).put("hide", false).put("style", JSONObject().put("height", height))

    @Test
    fun insertThenUpdateChangesTheStrip() = onPage { screen, page, call ->
        val inserted = call("insertKeyboardAccessory", accessory("bar", 40))!!
        assertTrue(inserted, inserted.contains("insertKeyboardAccessory:ok"))
        val updated = call("updateKeyboardAccessory", accessory("bar", 80))!!
        assertTrue(updated, updated.contains("updateKeyboardAccessory:ok"))
        // The view is looked up by inputId 7, not by the id "bar". Its height shows that the
        // update replaced the inserted 40 dp. At a density of 1.5 it is (80 * 1.5).toInt() = 120
        // px.
        val view = page.pageCore.keyboardAccessoryManager.getKeyboardAccessory(7)!!
        val density = screen.activity.resources.displayMetrics.density
        assertEquals((80 * density).toInt(), view.layoutParams.height)
    }

    @Test
    fun updateOfAnUnknownIdFails() = onPage { _, _, call ->
        call("insertKeyboardAccessory", accessory("bar", 40))
        // The update uses the same inputId 7 but the id "other", so its failure shows that updates
        // match on id and not on input.
        val answer = call("updateKeyboardAccessory", accessory("other", 80))!!
        assertTrue(answer, answer.contains("updateKeyboardAccessory:fail The keyboard-accessory was not found"))
    }

    @Test
    fun showHideAndRemoveTheStrip() = onPage { screen, _, call ->
        call("insertKeyboardAccessory", accessory("bar", 40))
        val show = JSONObject().put("inputId", 7)
        assertTrue(call("showKeyboardAccessory", show)!!.contains("showKeyboardAccessory:ok"))
        // Lets the work queued by show run before the height is read, so the 40 dp strip is in
        // place when it is measured.
        screen.idle()
        val shown = call("getKeyboardAccessoryMaxHeight", JSONObject())!!
        val density = screen.activity.resources.displayMetrics.density
        assertTrue(shown, shown.contains("\"height\":${(40 * density).toInt()}"))
        call("hideKeyboardAccessory", show)
        // Once hidden, the strip no longer counts toward the reported height, which drops to 0.
        assertTrue(call("getKeyboardAccessoryMaxHeight", JSONObject())!!.contains("\"height\":0"))
        assertTrue(call("removeKeyboardAccessory", accessory("bar", 40))!!.contains("removeKeyboardAccessory:ok"))
        // After removal nothing is attached to input 7 any more, so showing it again fails.
        val again = call("showKeyboardAccessory", show)!!
        assertTrue(again, again.contains("showKeyboardAccessory:fail"))
    }
}
