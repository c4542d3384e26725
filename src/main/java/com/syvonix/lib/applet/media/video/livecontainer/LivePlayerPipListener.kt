/*
 * Relays page navigation events to a LivePlayerContext. Navigate-to calls push(false) and
 * navigate-back calls pop, each only when the context's params are non-null and enable that mode.
 * An open event calls show only for the player currently in picture-in-picture.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import com.syvonix.lib.applet.media.video.livecontainer.livepusher.LivePlayerContext
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageNavigationListener

internal class LivePlayerPipListener(
    private val livePlayerContext: LivePlayerContext
) : PageNavigationListener {

    override fun onNavigateTo() {
        super.onNavigateTo()
        FLog.d("LivePlayerContainer-PIP", "onPush")
        val params = livePlayerContext.params
        if (params?.isPushMode == true) {
            livePlayerContext.push(false)
        }
    }

    override fun onNavigateBack() {
        super.onNavigateBack()
        FLog.d("LivePlayerContainer-PIP", "onPop")
        val params = livePlayerContext.params
        if (params?.isPopMode == true) {
            livePlayerContext.pop()
        }
    }

    override fun onOpen(openType: String) {
        FLog.d("LivePlayerContainer-PIP", "onShow : $openType")
        // If another context, or none, is in picture-in-picture, the open event is only logged.
        if (PlayerWindowManager.livePlayerInPipMode == livePlayerContext) {
            livePlayerContext.show()
        }
    }

}
