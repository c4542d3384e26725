/*
 * Walks the feedback screens that come before the form. Each screen is opened by Robolectric with
 * the applet id and optional string extras. A view is clicked, and the next activity recorded by
 * the shadow is read. The entry screen sends dysfunction and complaint to the type list and
 * suggestions straight to the form. The list passes its type on with the chosen sub-type, and the
 * complaint form links to the combined-hint screen while the suggestion form hides that link.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The feedback screens before the form: the entry rows, the type list, the combined-complaint hint. */
@RunWith(RobolectricTestRunner::class)
class FeedBackScreensTest {

    /**
     * Every screen gets the same appId extra, and the extra pairs are added after it as strings.
     */
    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtra("appId", "YOUR_APPLET_ID")
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Returns the intent the click started, or null if it started none, which makes the callers'
     * component!! fail.
     */
    private fun Activity.click(id: Int): Intent {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun entryRowsOpenTheTypeListOrTheForm() {
        val entry = open(FeedBackAppletActivity::class.java)
        val dysfunction = entry.click(R.id.ll_function_error)
        assertEquals(FeedBackTypeListActivity::class.java.name, dysfunction.component!!.className)
        assertEquals("dysfunction", dysfunction.getStringExtra("QUESTION_TYPE"))
        val suggestion = entry.click(R.id.ll_suggestion)
        assertEquals(FeedBackSubmitActivity::class.java.name, suggestion.component!!.className)
        assertEquals("proSuggestion", suggestion.getStringExtra("QUESTION_TYPE"))
        val report = entry.click(R.id.ll_report)
        assertEquals(FeedBackTypeListActivity::class.java.name, report.component!!.className)
        assertEquals("complaint", report.getStringExtra("QUESTION_TYPE"))
    }

    @Test
    fun typeListOpensTheFormForTheChosenType() {
        val list = open(FeedBackTypeListActivity::class.java, "QUESTION_TYPE" to "dysfunction")
        val rows = list.findViewById<RecyclerView>(R.id.rv_question_types)
        // Row 2 of the dysfunction list is expected to pass APP_STUCK as its sub-type, so the
        // list's order decides the assertion.
        rows.getChildAt(2).performClick()
        val form = shadowOf(list).nextStartedActivity
        assertEquals(FeedBackSubmitActivity::class.java.name, form.component!!.className)
        assertEquals("dysfunction", form.getStringExtra("QUESTION_TYPE"))
        assertEquals(FeedbackType.APP_STUCK.name, form.getStringExtra("QUESTION_SUB_TYPE"))
    }

    @Test
    fun complaintFormOpensTheCombinedHint() {
        // The sub-type FAKE is only carried along. The test expects the hint link for the
        // complaint type.
        val form = open(FeedBackSubmitActivity::class.java, "QUESTION_TYPE" to "complaint", "QUESTION_SUB_TYPE" to "FAKE")
        val hint = form.click(R.id.tv_combine_hint)
        assertEquals(FeedBackCombineHintActivity::class.java.name, hint.component!!.className)
        val screen = Robolectric.buildActivity(FeedBackCombineHintActivity::class.java, hint).setup().get()
        // The hint screen is identified by its navigation bar title.
        assertEquals(screen.getString(R.string.fin_applet_fdbk_report_combine_hint_title),
            screen.findViewById<NavigationBar>(R.id.navigationBar).getTitle())
    }

    @Test
    fun suggestionFormHasNoCombinedHint() {
        val form = open(FeedBackSubmitActivity::class.java, "QUESTION_TYPE" to "proSuggestion")
        assertEquals(View.GONE, form.findViewById<View>(R.id.tv_combine_hint).visibility)
    }
}
