package com.syvonix.lib.applet.canvas2

internal object ClosePathAction : (CanvasContext, Unit) -> Unit {

    override fun invoke(context: CanvasContext, value: Unit) {
        context.closePath()
    }

}
