/*
 * Hands one optional listener the canvas right after the FrameLayout's children are drawn, so
 * whatever it paints lands over them.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

/** 在 dispatchDraw 之后回调绘制监听
 */
open class OnDrawListenLayout : FrameLayout {

    private var onDrawListener: OnDrawListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // With no listener set, drawing is exactly that of a plain FrameLayout.
        onDrawListener?.onDraw(canvas)
    }

    /**
     * Only one listener is held; each call replaces the previous one and null removes it.
     */
    fun setOnDrawListener(onDrawListener: OnDrawListener?) {
        this.onDrawListener = onDrawListener
    }

    interface OnDrawListener {
        fun onDraw(canvas: Canvas)
    }
}
