package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.ArcArgs

internal object ArcAction : (CanvasContext, ArcArgs) -> Unit {

    override fun invoke(context: CanvasContext, t: ArcArgs) {
        context.arc(t.x, t.y, t.r, t.sAngle, t.eAngle, t.counterclockwise)
    }

}
