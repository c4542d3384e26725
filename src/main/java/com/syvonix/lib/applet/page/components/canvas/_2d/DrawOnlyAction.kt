/*
 * Wraps a single canvas-and-paint lambda as an OnDrawAction. Only onDraw forwards to it, while the
 * create, prepare and recycle callbacks do nothing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class DrawOnlyAction internal constructor(
    private val drawAction: (canvas: Canvas, paint: MyPaint) -> Unit,
) : OnDrawAction {

    override fun onCreate(paint: MyPaint) {

    }

    override fun onPrepare(paint: MyPaint) {

    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        drawAction(canvas, paint)
    }

    override fun onRecycle() {

    }

}
