/*
 * Checks the player service through its AIDL interface directly, with no activity involved.
 * Players are looked up by applet id, page id and video id, set up, and prepared on a shadow clip.
 * Each is then started, paused by the notification's remote-control broadcast, and released. Order
 * matters here: setup comes before prepare, and an idle lets the prepare callback run. The
 * foreground notification is checked only after start, and release ends the foreground state.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.PlayerCallback
import com.syvonix.lib.applet.media.video.PlayerConfig
import com.syvonix.lib.applet.modules.common.broadcastPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The player service: players per applet/page/id, the foreground media notification and its play/pause control. */
@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {

    @Test
    fun startedPlayerShowsTheMediaNotificationWhosePauseActionPausesIt() {
        val app = RuntimeEnvironment.getApplication()
        val src = "file:///sdcard/clip.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(src), null), ShadowMediaPlayer.MediaInfo(5000, 0))
        val controller = Robolectric.buildService(PlayerService::class.java).create()
        // asInterface on the binder from onBind gives the service's interface as a direct call
        // target.
        val service = IPlayerService.Stub.asInterface(controller.get().onBind(Intent()))

        val player = service.getPlayer("app1", 1, "video1")
        // A second lookup with the same three keys must return the same player object.
        assertSame(player, service.getPlayer("app1", 1, "video1"))
        player.setup(PlayerConfig("/tmp"))
        var prepared = false
        player.prepare(src, "Clip", object : PlayerCallback.Stub() {
            override fun onPrepared() {
                prepared = true
            }
        })
        // Preparation completes on the main looper, so the callback sets the flag only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prepared)
        assertEquals(3, player.state)

        player.start()
        assertEquals(4, player.state)
        val shadowService = shadowOf(controller.get())
        assertNotNull(shadowService.lastForegroundNotification)
        // The notification id asserted is "app1".hashCode(), which ties it to the applet id passed
        // to getPlayer.
        assertEquals("app1".hashCode(), shadowService.lastForegroundNotificationId)

        // The notification's pause button sends the remote-control broadcast.
        app.sendBroadcast(
            Intent("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL")
                .putExtra("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL", 1),
            app.broadcastPermission()
        )
        // The broadcast's receiver runs on the main looper, so the pause shows in the state only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, player.state)

        // Releasing this player must take the service out of the foreground and clear its
        // notification.
        player.release()
        assertTrue(shadowService.isForegroundStopped)
        assertNull(shadowService.lastForegroundNotification)
    }
}
