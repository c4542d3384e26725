/*
 * Drives a page's video through the player service under Robolectric. A shadow media entry makes
 * the clip known with a 5000 ms duration, and the service is created with its binder registered,
 * so the app's bind request reaches it. The page's video actions then go through PageCore to the
 * players. Each test first binds the service, sets video1's source and idles the screen, so the
 * player context exists before it is looked up. Later steps read that context, or the player
 * window, to check state, position, fullscreen and picture-in-picture.
 */
package com.syvonix.lib.applet.media.video

import android.content.Intent
import android.net.Uri
import android.view.View
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.onPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/**
 * A page's video: its source, play, pause and seek as PageCore's video actions hand them to the
 * page's players, played by the player service's MediaPlayer through the video's player context;
 * fullscreen in the player window and back.
 */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {

    private val src = "file:///sdcard/clip.mp4"

    /** The player service as Android binds it (Robolectric hands out its binder), with a 5 s clip. */
    private fun bindPlayerService(screen: AppletScreen) {
        val app = RuntimeEnvironment.getApplication()
        // Registers the clip with ShadowMediaPlayer as 5000 ms long with no preparation delay.
        // Without this entry the shadow player holds no media info for this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(src), null), ShadowMediaPlayer.MediaInfo(5000, 0))
        // The intent targets the service class PlayerService picks for the activity's process, so
        // the bind made by the code under test matches this component.
        val intent = Intent(app, PlayerService.getCurrentProcessService(screen.activity))
        // Creates the service and keeps the binder it returns from onBind for that same intent.
        val binder = Robolectric.buildService(PlayerService::class.java, intent).create().get().onBind(intent)
        // Robolectric hands this binder to any bindService call for the component, in place of
        // real Android binding.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.component, binder)
    }

    /** The bound service, and video1 of [page] given the clip; returns the page's id. */
    private fun showVideo(screen: AppletScreen, page: AppPage): Int {
        bindPlayerService(screen)
        // Setting the source is what gives the page's players a video1 backed by the service. The
        // idle that follows lets the bind and prepare run on the main looper.
        PageCore.VideoSetSourceAction("video1", src).invoke(page.pageCore.videoPlayers)
        screen.idle()
        return page.pageCore.pageCoreId
    }

    @Test
    fun pageVideoPlaysPausesAndSeeksThroughItsPlayerContext() = onPage { screen, page, _ ->
        bindPlayerService(screen)
        val videos = page.pageCore.videoPlayers
        PageCore.VideoSetSourceAction("video1", src).invoke(videos)
        // Play is queued straight after the source, before any idle, so both reach the player in
        // order once the screen idles.
        PageCore.VideoPlayAction("video1", "{}").invoke(videos)
        screen.idle()
        // The context is keyed by applet id, page id and video id. The non-null assertion fails
        // the test if source and play never created it.
        val player = PlayerServiceManager.getPlayerContext(screen.activity.getHost().appId, page.pageCore.pageCoreId, "video1")!!
        // assertSame requires the context to hold the very view the page found for video1.
        assertSame(videos.findVideoPlayer("video1"), player.getVideoPlayerView())
        // The state reads 4 once play has run, and 5 after the pause below.
        assertEquals(4, player.state())

        PageCore.VideoPauseAction("video1", "{}").invoke(videos)
        screen.idle()
        assertEquals(5, player.state())
        // The seek argument is seconds as text, so 2.5 becomes a position of 2500 ms, inside the
        // 5000 ms duration registered at bind time.
        PageCore.VideoSeekAction("video1", "2.5").invoke(videos)
        screen.idle()
        assertEquals(2500, player.currentPosition())
        assertEquals(5000, player.duration())
    }

    @Test
    fun fullscreenShowsTheVideoInThePlayerWindowAndBack() = onPage { screen, page, _ ->
        val pageId = showVideo(screen, page)
        val host = screen.activity.getHost()

        // Fullscreen takes the host, the page id from showVideo and the video id. The idle lets
        // the window switch run before the window is read.
        PlayerWindowManager.startFullscreenMode(host, pageId, "video1")
        screen.idle()
        val window = PlayerWindowManager.obtainPlayerWindow(host)
        assertTrue(window.isActive())
        assertEquals("video1", window.obtainVideoPlayer().playerId)
        assertTrue(PlayerWindowManager.isInFullscreenMode(pageId, "video1"))

        // Stopping needs only the host. Afterwards the argument-free check asserts that no video
        // is fullscreen, and the window's player is left in place but hidden with GONE.
        PlayerWindowManager.stopFullscreenMode(host)
        screen.idle()
        assertFalse(PlayerWindowManager.isInFullscreenMode())
        assertEquals(View.GONE, window.obtainVideoPlayer().visibility)
        assertFalse(window.isActive())
    }

    @Test
    fun pictureInPictureMovesTheVideoToASmallWindowAndTellsTheService() = onPage { screen, page, _ ->
        val pageId = showVideo(screen, page)
        val host = screen.activity.getHost()

        // The final false is passed as given. The test then checks that both the window manager
        // and the service-side player context report pip.
        PlayerWindowManager.startVideoPipMode(host, pageId, "video1", false)
        screen.idle()
        assertTrue(PlayerWindowManager.isVideoInPipMode(host))
        assertTrue(PlayerServiceManager.getPlayerContext(host.appId, pageId, "video1")!!.isInPipMode())
        // Entering pip is reported to the applet as JavaScript evaluated in the service WebView,
        // with an event name that carries the video id. Leaving sends the matching leave event.
        assertTrue(shadowOf(screen.serviceWebView).lastEvaluatedJavascript!!.contains("pictureInPictureStatus_video1_enter"))

        PlayerWindowManager.stopVideoPipMode(host)
        screen.idle()
        assertFalse(PlayerWindowManager.isVideoInPipMode(host))
        assertTrue(shadowOf(screen.serviceWebView).lastEvaluatedJavascript!!.contains("pictureInPictureStatus_video1_leave"))
    }
}
