package com.syvonix.lib.applet.canvas2

/**
 * Applies the parsed value as the stroke width.
 */
internal object SetLineWidthAction : (CanvasContext, Float) -> Unit {
    override fun invoke(canvasContext: CanvasContext, width: Float) {
        canvasContext.setLineWidth(width)
    }
}
