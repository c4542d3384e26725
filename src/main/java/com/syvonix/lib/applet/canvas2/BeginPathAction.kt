package com.syvonix.lib.applet.canvas2

/**
 * Takes no arguments and forwards only to restore on the context.
 */
internal object RestoreAction : (CanvasContext, Unit) -> Unit {
    override fun invoke(canvasContext: CanvasContext, data: Unit) {
        canvasContext.restore()
    }
}

internal object BeginPathAction : (CanvasContext, Unit) -> Unit {

    override fun invoke(context: CanvasContext, value: Unit) {
        context.beginPath()
    }

}
