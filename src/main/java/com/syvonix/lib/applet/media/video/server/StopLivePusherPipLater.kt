/*
 * Runnable that stops picture-in-picture on the given live pusher context when run.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.livepusher.LivePusherContext

internal class StopLivePusherPipLater(
    private val livePusherContext: LivePusherContext
) : Runnable {

    override fun run() {
        livePusherContext.stopPip()
    }

}
