package com.syvonix.lib.applet.media.video.livepusher

import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livecontainer.EmptyNativeCallback
import com.syvonix.lib.applet.media.video.livecontainer.LivePipParams
import com.syvonix.lib.applet.media.video.livecontainer.LivePipState
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.page.PageCore

/**
 * One live pusher of a page (the host's pusher and its view) and its small-window state.
 */
class LivePusherContext(val host: Host, val pusher: ILivePusher?, val pusherView: View?, val pageCore: PageCore?) : LivePipState() {

    val nativeViewId: String?
        get() = pusher?.showNativeViewParams?.nativeViewId

    val params: LivePipParams?
        get() = LivePipParams.of(pusher?.showNativeViewParams)

    private val eventHandler: ILivePusher.EventHandler? by lazy {
        val id = nativeViewId
        if (pusherView == null || id == null) null else pusher?.onCreateEventHandler(host.activity, id, pusherView)
    }

    /** Another page opens: the pusher goes into the small window. */
    fun push(shouldPause: Boolean) {
        PlayerWindowManager.startLivePusherPipMode(this, shouldPause)
    }

    /** Its page is left: the pusher goes into the small window. */
    fun pop() {
        PlayerWindowManager.startLivePusherPipMode(this, true)
    }

    /** [context]'s page shows again: the small window ends, now or after a moment. */
    fun show(context: LivePusherContext, immediate: Boolean) {
        PlayerWindowManager.stopLivePusherPipMode(host, context, immediate)
    }

    fun pause() {
        eventHandler?.livePusherPause(null, EmptyNativeCallback())
    }

    fun resume() {
        eventHandler?.livePusherResume(null, EmptyNativeCallback())
    }

    fun onExitPipMode() = leavePipMode()

    fun stopPip() {
        PlayerWindowManager.stopLivePusherPipMode(host, this, true)
    }
}
