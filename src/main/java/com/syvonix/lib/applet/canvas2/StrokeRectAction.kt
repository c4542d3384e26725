package com.syvonix.lib.applet.canvas2

import android.graphics.RectF

/**
 * Passes the rectangle to drawRect as its origin plus width and height.
 */
internal object StrokeRectAction : (CanvasContext, RectF) -> Unit {
    override fun invoke(canvasContext: CanvasContext, rect: RectF) {
        canvasContext.drawRect(rect.left, rect.top, rect.width(), rect.height())
    }
}
