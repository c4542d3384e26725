package com.syvonix.lib.applet.media.video.livecontainer

/**
 * The small-window state of a live player or pusher, as the player window sets it.
 */
abstract class LivePipState {

    private var keepPipMode = false
    private var inPipMode = false

    fun setKeepPipMode(keep: Boolean) {
        keepPipMode = keep
    }

    internal fun onEnterPipMode() {
        inPipMode = true
    }

    fun isInPipMode(): Boolean = inPipMode

    protected fun leavePipMode() {
        inPipMode = false
        keepPipMode = false
    }
}
