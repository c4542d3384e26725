package com.syvonix.lib.applet.canvas2

/**
 * Forwards the parsed text and position to strokeText.
 */
internal object StrokeTextAction : (CanvasContext, TextParams) -> Unit {
    override fun invoke(canvasContext: CanvasContext, textParams: TextParams) {
        canvasContext.strokeText(textParams.text, textParams.x, textParams.y)
    }
}
