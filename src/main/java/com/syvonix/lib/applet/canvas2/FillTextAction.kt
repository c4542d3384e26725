package com.syvonix.lib.applet.canvas2

/**
 * Forwards the parsed text and position to fillText.
 */
internal object FillTextAction : (CanvasContext, TextParams) -> Unit {
    override fun invoke(canvasContext: CanvasContext, textParams: TextParams) {
        canvasContext.fillText(textParams.text, textParams.x, textParams.y)
    }
}
