/*
 * Puts a player into fullscreen when called with its PlayerContext. It sets the activity
 * orientation and attaches the context to the host's shared window player. It then posts a
 * PageEnterFullscreenRunnable to the current page, notifies the fullscreen state callbacks and
 * updates the picture-in-picture view.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.pm.ActivityInfo
import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.media.video.OrientationUtils
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.modules.ext.forEachCopy
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.AppPage

internal class EnterFullscreenCallback(
    private val host: Host,
    private val direction: Int,
    private val activity: FragmentActivity,
    private val pageId: Int,
    private val playerId: String
) : (PlayerContext) -> Unit {

    override fun invoke(playerContext: PlayerContext) {
        val videoPlayer = PlayerWindowManager.obtainPlayerWindow(host).videoPlayer;

        // 90 gives landscape and -90 gives reverse landscape. -1 lets OrientationUtils choose from
        // the context, and any other value, 0 included, gives portrait.
        val orientation =
            when(direction) {
                90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                -1 -> OrientationUtils.orientationOf(playerContext)
                else ->ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        activity.requestedOrientation = orientation

        // A context with no video player counts as not same-layer. The shared player's layout is
        // rebuilt only when this flag changes.
        val sameLayer = playerContext.videoPlayer?.sameLayer ?: false
        // 同层播放逻辑
        if (videoPlayer.sameLayer != sameLayer) {
            videoPlayer.sameLayer = sameLayer
            videoPlayer.setFullscreenLayout(sameLayer)
        }

        playerContext.attachVideoPlayer(videoPlayer)


        val view = host.pageStack?.currentPage
        // If there is no page stack or no current page, the post is skipped, but the callbacks are
        // still notified.
        if (view != null) {
            view.post(PageEnterFullscreenRunnable(view))
        }

        PlayerWindowManager.fullscreenStateCallbacks.forEachCopy {
            // The orientation passed here is read back from the activity after it was set above.
            it.onFullscreenStateChanged(pageId, videoPlayer, playerId, true, activity.requestedOrientation)
        }

        PlayerWindowManager.pipViewScreenChange(host)
    }
}
