package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.base.paint.PaintStyle

/**
 * Hands the parsed paint style directly to the context.
 */
internal object SetStyleAction : (CanvasContext, PaintStyle) -> Unit {
    override fun invoke(canvasContext: CanvasContext, style: PaintStyle) {
        canvasContext.setStyle(style)
    }
}
