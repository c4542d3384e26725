package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.text.PaintStyle

/**
 * Hands the parsed paint style directly to the context.
 */
internal object SetStyleAction : (CanvasContext, PaintStyle) -> Unit {
    override fun invoke(canvasContext: CanvasContext, style: PaintStyle) {
        canvasContext.setFillStyle(style)
    }
}
