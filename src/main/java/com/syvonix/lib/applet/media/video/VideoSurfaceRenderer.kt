package com.syvonix.lib.applet.media.video

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.Surface

/**
 * Rendering of a page's video player on a same-layer surface (X5 core only).
 */
object VideoSurfaceRenderer {

    /**
     * The surface side: draws the player's frame, takes the touches on the player's controls and
     * hears of each new frame.
     */
    interface Callback {
        fun drawVideo(canvas: Canvas, surface: Surface?)

        fun onControllerTouchEvent(event: MotionEvent): Boolean

        fun onFrameAvailable()
    }
}
