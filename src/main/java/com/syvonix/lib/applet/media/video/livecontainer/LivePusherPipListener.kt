/*
 * Drives a LivePusherContext from page navigation callbacks. Navigate-to calls push(false) when
 * params are present and in push mode, and navigate-back calls pop when they are in pop mode. An
 * open event shows the pusher again only when it is the one the window manager holds in
 * picture-in-picture.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import com.syvonix.lib.applet.media.video.livepusher.LivePusherContext
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageNavigationListener

internal class LivePusherPipListener(
    private val livePusherContext: LivePusherContext
) : PageNavigationListener {

    override fun onNavigateTo() {
        super.onNavigateTo()
        FLog.d("LivePusherContainer-PIP", "onPush")
        val params = livePusherContext.params
        if (params?.isPushMode == true) {
            livePusherContext.push(false)
        }
    }

    override fun onNavigateBack() {
        super.onNavigateBack()
        FLog.d("LivePusherContainer-PIP", "onPop")
        val params = livePusherContext.params
        if (params?.isPopMode == true) {
            livePusherContext.pop()
        }
    }

    override fun onOpen(openType: String) {
        FLog.d("LivePusherContainer-PIP", "onShow : $openType")
        // Any other picture-in-picture pusher, or none, leaves this event as a log entry only.
        if (PlayerWindowManager.livePusherInPipMode == livePusherContext) {
            livePusherContext.show(livePusherContext, true)
        }
    }

}
