package com.syvonix.lib.applet.canvas2

import android.graphics.RectF

/**
 * Passes the rectangle's origin and size to clearRect.
 */
internal object FillRectAction : (CanvasContext, RectF) -> Unit {
    override fun invoke(canvasContext: CanvasContext, rect: RectF) {
        canvasContext.clearRect(rect.left, rect.top, rect.width(), rect.height())
    }
}
