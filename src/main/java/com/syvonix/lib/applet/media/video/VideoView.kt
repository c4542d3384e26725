/*
 * Turns touches into dragging or a click for a floating window. onInterceptTouchEvent records
 * where a gesture starts and takes it from child views once a move passes the slop. onTouchEvent
 * then moves the window by each step's delta, and a lift with no drag counts as a click.
 */
package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host

/**
 * A small window over the applet screen (picture-in-picture): it can be dragged within its parent,
 * and a tap without a drag clicks it.
 */
@SuppressLint("ViewConstructor")
open class VideoView(host: Host) : FrameLayout(host.activity) {

    /**
     * Raw screen point of the last handled event; reset after each move so moveBy gets only that
     * step.
     */
    private var downX = 0f
    private var downY = 0f
    private var dragged = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.rawX
            downY = ev.rawY
            dragged = false
        }
        // Children keep taps; only a move past the slop is taken from them.
        return ev.actionMasked == MotionEvent.ACTION_MOVE && isDrag(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                dragged = false
            }
            MotionEvent.ACTION_MOVE -> if (isDrag(event)) {
                dragged = true
                moveBy(event.rawX - downX, event.rawY - downY)
                downX = event.rawX
                downY = event.rawY
            }
            MotionEvent.ACTION_UP -> if (!dragged) performClick()
        }
        return true
    }

    /**
     * Once dragged, the rest of the gesture stays a drag.
     */
    private fun isDrag(event: MotionEvent): Boolean =
        dragged || Math.abs(event.rawX - downX) > TOUCH_SLOP || Math.abs(event.rawY - downY) > TOUCH_SLOP

    /** Moves the window, keeping it inside its parent. */
    fun moveBy(dx: Float, dy: Float) {
        val parent = parent as? View ?: return
        // Example: parent width 1080, window width 540, x 500 and dx 100 give x 540.
        x = (x + dx).coerceIn(0f, (parent.width - width).coerceAtLeast(0).toFloat())
        y = (y + dy).coerceIn(0f, (parent.height - height).coerceAtLeast(0).toFloat())
    }

    companion object {
        private const val TOUCH_SLOP = 8f
    }
}
