package com.syvonix.lib.applet.canvas2

/**
 * Takes no arguments and forwards only to stroke on the context.
 */
internal object ClosePathAction : (CanvasContext, Unit) -> Unit {
    override fun invoke(canvasContext: CanvasContext, data: Unit) {
        canvasContext.stroke()
    }
}
