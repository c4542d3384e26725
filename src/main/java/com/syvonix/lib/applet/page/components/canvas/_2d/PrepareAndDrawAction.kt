/*
 * Pairs a paint-setup lambda with a drawing lambda as an OnDrawAction. onPrepare runs the first
 * and onDraw runs the second with the paint it receives. onCreate and onRecycle stay empty.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class PrepareAndDrawAction internal constructor(
    private val prepareAction: (paint: MyPaint) -> Unit,
    private val drawAction: (canvas: Canvas, paint: MyPaint) -> Unit,
) : OnDrawAction {

    override fun onCreate(paint: MyPaint) {

    }

    override fun onPrepare(paint: MyPaint) {
        prepareAction(paint)
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        drawAction(canvas, paint)
    }

    override fun onRecycle() {

    }

}
