/*
 * Runnable that stops picture-in-picture on the live pusher context each time it runs. The host is
 * stored but not read.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livepusher.LivePusherContext

internal class StopLivePusherPipAgain(
    private val host: Host,
    private val livePusherContext: LivePusherContext
) : Runnable {

    override fun run() {
        livePusherContext.stopPip()
    }

}
