package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.RectArgs

internal object RectAction : (CanvasContext, RectArgs) -> Unit {

    override fun invoke(context: CanvasContext, t: RectArgs) {
        context.rect(t.x, t.y, t.width, t.height)
    }

}
