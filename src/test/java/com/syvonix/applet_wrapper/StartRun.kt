package com.syvonix.applet_wrapper

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.syvonix.applet_wrapper.ui.activity.SplashActivity
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.stubs.server.StoreServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the program as its users do, here under Robolectric: the store server replacement runs on
 * this machine, the app is created, and the splash is launched from the launcher intent. Prints
 * what the screen shows, answers the consent dialog with -Dconsent=confirm (default) or cancel, and
 * prints where the start ends. Not part of the test run: `mvn -B -q test -Dtest=StartRun`.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {

    @Test
    fun start() {
        val server = StoreServer.start(0, File("stubs/server/data"))
        System.setProperty("applet.store.server", server.url)
        try {
            val app = RuntimeEnvironment.getApplication()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null) {
                println("screen: privacy dialog")
                println("  " + dialog.findViewById<TextView>(R.id.tvContent).text)
                val confirm = System.getProperty("consent", "confirm") != "cancel"
                println("answer: " + if (confirm) "confirm" else "cancel")
                dialog.findViewById<Button>(if (confirm) R.id.btnConfirm else R.id.btnCancel).performClick()
            } else {
                println("screen: splash (consent already given)")
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            val next = shadowOf(app).nextStartedActivity
            when {
                next != null -> println("start ended: opened ${next.component?.shortClassName}" +
                        (next.getStringExtra(IpcLauncher.EXTRA_ERROR)?.let { " in its error state $it" } ?: ""))
                splash.isFinishing -> println("start ended: splash closed")
                else -> println("start ended: splash still showing")
            }
        } finally {
            server.stop()
        }
    }
}
