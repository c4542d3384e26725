package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.base.model.CanvasBase
import com.syvonix.lib.applet.modules.log.FLog

internal object SetLineDashAction : (CanvasContext, CanvasBase.LineDash) -> Unit {

    override fun invoke(context: CanvasContext, t: CanvasBase.LineDash) {
        if (t.floatArray.size >= 2) {
            context.lineDash = t
        } else {
            FLog.w("WebCanvasContext2D", "lineDash illegal arguments")
        }
    }

}
