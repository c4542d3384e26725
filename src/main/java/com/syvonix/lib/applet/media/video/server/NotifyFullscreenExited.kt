/*
 * Adapter for one fullscreen state callback. It reports that fullscreen was exited for the page
 * and player in the pending info, and passes the replacement player with an undefined orientation.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.res.Configuration
import com.syvonix.lib.applet.media.video.VideoPlayer

internal class NotifyFullscreenExited(
    private val pdfsInfo: PlayerWindowManager.PendingFullscreenInfo,
    private val changeToVideoPlayer: VideoPlayer,
) : (PlayerWindowManager.OnFullscreenStateCallback) -> Unit {

    override fun invoke(callback: PlayerWindowManager.OnFullscreenStateCallback) {
        callback.onFullscreenStateChanged(
            pdfsInfo.pageId,
            changeToVideoPlayer,
            pdfsInfo.playerId,
            false,
            Configuration.ORIENTATION_UNDEFINED
        )
    }

}
