package com.syvonix.lib.applet.media.video.livecontainer.livepusher

import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livecontainer.EmptyNativeCallback
import com.syvonix.lib.applet.media.video.livecontainer.LivePipParams
import com.syvonix.lib.applet.media.video.livecontainer.LivePipState
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.page.PageCore

/**
 * One live player of a page (the host's player and its view) and its small-window state.
 */
class LivePlayerContext(val host: Host, val player: ILivePlayer, val playerView: View?, val pageCore: PageCore?) : LivePipState() {

    val nativeViewId: String
        get() = player.showNativeViewParams.nativeViewId

    val params: LivePipParams?
        get() = LivePipParams.of(player.showNativeViewParams)

    /** Another page opens: the player goes into the small window. */
    fun push(shouldPause: Boolean) {
        PlayerWindowManager.startLivePlayerPipMode(this, shouldPause)
    }

    /** Its page is left: the player goes into the small window. */
    fun pop() {
        PlayerWindowManager.startLivePlayerPipMode(this, true)
    }

    /** Its page shows again: the player leaves the small window. */
    fun show() {
        PlayerWindowManager.stopLivePlayerPipMode(host, this)
    }

    fun exitPipMode() = leavePipMode()

    /** Stops the host's player (the small window was closed). */
    fun stop() {
        val view = playerView ?: return
        player.onCreateEventHandler(host.activity, nativeViewId, view)?.liveplayerStop(null, EmptyNativeCallback())
    }
}
