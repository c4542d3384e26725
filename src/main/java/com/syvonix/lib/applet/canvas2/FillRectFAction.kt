/*
 * Fills a rectangle on the context, turning a RectF's edges into origin, width and height.
 */
package com.syvonix.lib.applet.canvas2

import android.graphics.RectF

internal object FillRectFAction : (CanvasContext, RectF) -> Unit {

    override fun invoke(context: CanvasContext, value: RectF) {
        context.fillRect(value.left, value.top, value.width(), value.height())
    }

}
