/*
 * Checks the feedback form's checks before sending, and a full complaint upload. Each form is
 * built by Robolectric from the applet id, a question type and a fixed sub-type. Text goes into
 * the content field and the submit button is clicked. A refusal shows a toast and starts no
 * screen. A valid complaint picks an image through a content picker and waits for it to be added.
 * It then waits for the submit to reach the server and start the success screen.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.testing.AppletScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class FeedBackSubmitTest {

    private fun form(type: String): FeedBackSubmitActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FeedBackSubmitActivity::class.java)
            .putExtra("appId", "YOUR_APPLET_ID").putExtra("QUESTION_TYPE", type).putExtra("QUESTION_SUB_TYPE", "fake")
        return Robolectric.buildActivity(FeedBackSubmitActivity::class.java, intent).setup().get()
    }

    /**
     * The text is set before the click, so the form's checks see it.
     */
    private fun FeedBackSubmitActivity.submitText(text: String) {
        findViewById<EditText>(R.id.et_content).setText(text)
        findViewById<View>(R.id.btn_submit).performClick()
    }

    @Test
    fun shortSuggestionIsRefused() {
        val form = form("proSuggestion")
        form.submitText("too short")
        // The short text is refused with the suggestion-length toast, and no next screen is
        // started.
        assertEquals(form.getString(R.string.fin_applet_fdbk_report_suggestion_not_less_than_10_words), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun complaintWithoutImageIsRefused() {
        val form = form("complaint")
        form.submitText("This applet shows fake offers")
        // A complaint with text but no image is refused with the evidence toast.
        assertEquals(form.getString(R.string.fin_applet_fdbk_report_need_evidence_img), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun validComplaintUploadsItsImageAndShowsTheSuccessScreen() {
        // The applet screen gives the form its store (stubs/server); closing it trips on the host
        // layout's missing capsule (the screen's part), which must not hide this test's result.
        val screen = AppletScreen()
        try {
            validComplaint(screen)
        } finally {
            runCatching { screen.close() }
        }
    }

    private fun validComplaint(screen: AppletScreen) {
        val form = form("complaint")
        val image = Uri.parse("content://test/evidence.jpg")
        // The content resolver serves 2048 bytes for this URI, so the picked image can be read.
        shadowOf(form.contentResolver).registerInputStream(image, ByteArrayInputStream(ByteArray(2048) { it.toByte() }))
        // The placeholder cell asks for images; the picker hands one back.
        form.findViewById<RecyclerView>(R.id.rv_images).getChildAt(0).findViewById<View>(R.id.tv_img).performClick()
        // The form must have asked for a result with ACTION_GET_CONTENT, and the shadow records
        // that request.
        val pick = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Delivers the picker's answer as RESULT_OK with the image URI in the intent's data.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        // The image is added asynchronously, so the screen idles up to ten times until the form
        // counts it.
        repeat(10) { if (form.getImageCount() == 0) screen.idle() }
        assertEquals(1, form.getImageCount())
        // The id of the added image is what the sent feedback must mention.
        val imageId = form.getImageList().first { it.isImg }.id
        assertTrue(imageId.isNotEmpty())

        form.submitText("This applet shows fake offers")
        var next: Intent? = null
        // Submitting is asynchronous too, so the test idles and polls up to ten times for the next
        // started activity.
        repeat(10) { if (next == null) { screen.idle(); next = shadowOf(form).nextStartedActivity } }
        // single() asserts that exactly one feedback request reached the server.
        val sent = screen.server.getRecords("runtime/feedback").single()
        assertTrue(sent, sent.contains("This applet shows fake offers") && sent.contains(imageId))
        assertEquals(FeedBackSubmitSuccessActivity::class.java.name, next!!.component!!.className)
        val success = Robolectric.buildActivity(FeedBackSubmitSuccessActivity::class.java, next).setup().get()
        assertEquals(success.getString(R.string.fin_applet_fdbk_report_complaint_successful),
            success.findViewById<TextView>(R.id.tv_submit_success_title).text.toString())
    }
}
