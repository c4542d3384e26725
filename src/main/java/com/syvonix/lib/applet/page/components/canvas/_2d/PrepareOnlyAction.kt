/*
 * Wraps a paint-only lambda as an OnDrawAction whose onPrepare forwards to it. onDraw receives the
 * canvas but draws nothing, and create and recycle are empty.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class PrepareOnlyAction internal constructor(
    private val prepareAction: (paint: MyPaint) -> Unit,
) : OnDrawAction {

    override fun onCreate(paint: MyPaint) {

    }

    override fun onPrepare(paint: MyPaint) {
        prepareAction(paint)
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {

    }

    override fun onRecycle() {

    }

}
