package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.media.video.player.PlayerContext

/**
 * The screen orientation a video wants: landscape for a video wider than it is high, else
 * portrait. Orientation masks: 1 portrait, 2 landscape, 3 either.
 */
object OrientationUtils {

    private const val PORTRAIT = 1
    private const val LANDSCAPE = 2

    private fun maskOf(playerContext: PlayerContext): Int {
        val size = playerContext.videoSize()
        return if (size.first > size.second) LANDSCAPE else PORTRAIT
    }

    /** Whether the video's orientation is one of [mask]. */
    fun matches(playerContext: PlayerContext, mask: Int): Boolean = maskOf(playerContext) and mask != 0

    fun orientationOf(playerContext: PlayerContext): Int =
        if (maskOf(playerContext) == LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}
