/*
 * Function that gives each Surface it receives to the player context, so playback renders on that
 * surface.
 */
package com.syvonix.lib.applet.media.video.server

import android.view.Surface
import com.syvonix.lib.applet.media.video.player.PlayerContext

internal class PlayerSurfaceListener(
    private val playerContext: PlayerContext
) : (Surface) -> Unit {

    override fun invoke(surface: Surface) {
        playerContext.setSurface(surface)
    }

}
