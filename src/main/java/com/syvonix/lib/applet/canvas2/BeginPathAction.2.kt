package com.syvonix.lib.applet.canvas2

internal object BeginPathAction : (CanvasContext, Unit) -> Unit {

    override fun invoke(context: CanvasContext, value: Unit) {
        context.beginPath()
    }

}
