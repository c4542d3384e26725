package com.syvonix.lib.applet.canvas2

import android.graphics.RectF

/**
 * Converts the parsed edges back to x, y, width and height for addRect.
 */
internal object RectAction : (CanvasContext, RectF) -> Unit {
    override fun invoke(canvasContext: CanvasContext, rect: RectF) {
        canvasContext.addRect(rect.left, rect.top, rect.width(), rect.height())
    }
}
