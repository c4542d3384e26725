package com.syvonix.lib.applet.model

import android.view.View

/**
 * A WebRTC video view and where the page places it (dp).
 */
class WebRTCVideo(
    val params: Params,
    val surfaceView: View
) {
    data class Params(val position: Position?)

    data class Position(val width: Int, val height: Int, val left: Int, val top: Int)
}
