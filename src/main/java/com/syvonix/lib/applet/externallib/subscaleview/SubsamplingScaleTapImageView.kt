/*
 * Extends SubsamplingScaleImageView so it can report short taps to an OnTapListener and still pass
 * every event to the parent. With no listener set, events go straight to the parent class. With
 * one set, ACTION_DOWN records the start point and marks a tap as pending. ACTION_MOVE cancels the
 * pending tap once either axis drifts past the system touch slop. ACTION_UP fires onTap if the tap
 * is still pending and the press lasted under 200 ms.
 */
package com.syvonix.lib.applet.externallib.subscaleview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import kotlin.math.abs

class SubsamplingScaleTapImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SubsamplingScaleImageView(context, attrs) {

    private var onTapListener: OnTapListener? = null
    private val scaledTouchSlop by lazy { ViewConfiguration.get(context).scaledTouchSlop.toFloat() }
    private var downX = 0f
    private var downY = 0f
    private var tapPending = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (onTapListener == null) {
            return super.onTouchEvent(event)
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                tapPending = true
                downX = event.x
                downY = event.y
            }

            MotionEvent.ACTION_UP -> {
                if (event.eventTime - event.downTime < 200 && tapPending) {
                    onTapListener?.onTap()
                }
            }

            MotionEvent.ACTION_MOVE -> if (abs(event.x - downX) > scaledTouchSlop || abs(event.y - downY) > scaledTouchSlop) {
                tapPending = false
            }
        }
        // The parent's result is returned here, so the parent class still decides whether the
        // gesture is consumed.
        return super.onTouchEvent(event)
    }

    fun setOnTapListener(onTapListener: OnTapListener) {
        this.onTapListener = onTapListener
    }

    interface OnTapListener {
        fun onTap()
    }
}
