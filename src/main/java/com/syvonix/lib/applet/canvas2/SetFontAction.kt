package com.syvonix.lib.applet.canvas2

/**
 * Passes the font string to the context as received.
 */
internal object SetFontAction : (CanvasContext, String) -> Unit {
    override fun invoke(canvasContext: CanvasContext, font: String) {
        canvasContext.setFont(font)
    }
}
