/*
 * An ImageView that shows GIF frames produced by a GifAdapter and can report short taps. setGif
 * passes the bytes to the adapter, startAnimation and stopAnimation drive it, and each frame the
 * adapter emits becomes the view's bitmap. Detaching from the window clears the adapter. Once a
 * tap listener is set, touch handling keeps a pending tap from down to up and cancels it if the
 * finger moves past the touch slop.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageView
import kotlin.math.abs

class GifImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null) : ImageView(context, attrs), GifDisplay {

    private val gifAdapter by lazy { GifAdapter() }
    private var onTapListener: OnTapListener? = null
    private val scaledTouchSlop by lazy { ViewConfiguration.get(context).scaledTouchSlop.toFloat() }
    private var downX = 0f
    private var downY = 0f
    private var tapPending = false

    init {
        // The view shows frames only through this listener, so it displays whatever bitmap the
        // adapter delivered most recently.
        gifAdapter.setFrameListener(GifAdapter.FrameListener { bitmap -> setImageBitmap(bitmap) })
    }

    fun startAnimation() {
        gifAdapter.startAnimation()
    }

    fun stopAnimation() {
        gifAdapter.stopAnimation()
    }

    fun getGifHeight(): Int {
        return gifAdapter.getGifHeight()
    }

    fun getGifWidth(): Int {
        return gifAdapter.getGifWidth()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.clear()
    }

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
                // A tap needs less than 200 ms between down and up, with no move past the slop in
                // between; for example, a 150 ms press with no drift calls onTap.
                if (event.eventTime - event.downTime < 200 && tapPending) {
                    onTapListener?.onTap()
                }
            }

            MotionEvent.ACTION_MOVE -> if (abs(event.x - downX) > scaledTouchSlop || abs(event.y - downY) > scaledTouchSlop) {
                tapPending = false
            }
        }
        super.onTouchEvent(event)
        // Returns true whatever super returned, so the view keeps getting the move and up events
        // of the gesture and a tap can complete.
        return true
    }

    fun setGif(data: ByteArray) {
        gifAdapter.setBytes(data)
    }

    fun setOnTapListener(onTapListener: OnTapListener) {
        this.onTapListener = onTapListener
    }

    interface OnTapListener {
        fun onTap()
    }
}
