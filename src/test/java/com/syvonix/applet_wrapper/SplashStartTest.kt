/*
 * Drives the splash activity under Robolectric and checks its results through shared preferences
 * and the application's started-activity queue. Each test builds SplashActivity, then answers the
 * consent dialog or finds it skipped. It then inspects the stored privacy flag and the next intent
 * the application started, reading the error that screen was given. The main looper has to be
 * idled because the start that follows consent runs later on the main thread, and on a later
 * launch only after a delay.
 */
package com.syvonix.applet_wrapper

import android.content.Context
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.TextView
import com.syvonix.applet_wrapper.tool.PrivacyTools
import com.syvonix.applet_wrapper.ui.activity.SplashActivity
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The splash as a user meets it: the consent dialog, its two answers, and the start that follows,
 * which ends in the licence refusal with the placeholder SDK key.
 */
@RunWith(RobolectricTestRunner::class)
class SplashStartTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Null when no "privacy" key is stored, so a test can tell a launch that was never answered
     * from an explicit refusal stored as false.
     */
    private fun consent(): Boolean? =
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).let {
            if (it.contains("privacy")) it.getBoolean("privacy", false) else null
        }

    /** The applet screen the start opened, with the error it shows. */
    private fun openedErrorScreen(): Error? {
        // Each call takes the next started intent off the queue, so it returns null when nothing
        // was started, or nothing since the last call.
        val intent = shadowOf(app).nextStartedActivity ?: return null
        assertEquals(FinAppHomeActivity::class.java.name, intent.component?.className)
        // The error travels as JSON in the IpcLauncher.EXTRA_ERROR extra and is read back with the
        // same Gson instance.
        return gSon.fromJson(intent.getStringExtra(IpcLauncher.EXTRA_ERROR), Error::class.java)
    }

    @Test
    fun firstLaunchAsksForConsentAndCancelClosesTheSplash() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        // The single clickable span must start where the dialog title first occurs in the content
        // and end exactly after it, so only the title text acts as the link.
        val content = dialog.findViewById<TextView>(R.id.tvContent).text as Spanned
        val title = app.getString(R.string.privacy_dialog_title)
        val start = content.toString().indexOf(title)
        val link = content.getSpans(0, content.length, ClickableSpan::class.java).single()
        assertEquals(start, content.getSpanStart(link))
        assertEquals(start + title.length, content.getSpanEnd(link))

        // Back must not dismiss the dialog; the user has to pick one of the two buttons.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)

        dialog.findViewById<Button>(R.id.btnCancel).performClick()
        // Cancel stores an explicit false rather than leaving the key absent.
        assertEquals(false, consent())
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun confirmStoresConsentAndTheStartEndsInTheLicenceRefusal() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnConfirm).performClick()
        // The start after confirming is posted to the main thread, so nothing is opened until the
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(true, consent())
        val error = openedErrorScreen()
        assertNotNull(error)
        assertEquals(11002, error!!.errCode)
        // After confirming, the splash stays open while the applet screen opens with its error.
        assertFalse(splash.isFinishing)
    }

    @Test
    fun laterLaunchWithConsentStartsWithoutTheDialogAfterTheDelay() {
        // Consent is stored before the launch, so the splash skips the dialog.
        PrivacyTools.setPrivacyConfirm(app, true)
        // The next start of the process: the app sets the SDK up itself now that consent is stored.
        app.onCreate()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Right after setup there is neither a dialog nor a started screen; the start waits for
        // the delay.
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(app).nextStartedActivity)

        // Advancing the main looper by one second runs the delayed start, which ends in the same
        // error code as the confirm path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(11002, openedErrorScreen()?.errCode)
    }
}
