package com.syvonix.lib.applet.canvas2

/**
 * Passes the color string to the context unchanged.
 */
internal object SetStrokeColorAction : (CanvasContext, String) -> Unit {
    override fun invoke(canvasContext: CanvasContext, color: String) {
        canvasContext.setStrokeColor(color)
    }
}
