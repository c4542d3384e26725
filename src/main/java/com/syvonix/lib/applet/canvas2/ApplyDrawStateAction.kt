package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.DrawState

internal object ApplyDrawStateAction : (CanvasContext, DrawState) -> Unit {

    override fun invoke(context: CanvasContext, t: DrawState) {
        context.style = t.style
        context.globalAlpha = t.globalAlpha
        context.textAlign = t.textAlign
        context.measureText(t.text)
    }

}
