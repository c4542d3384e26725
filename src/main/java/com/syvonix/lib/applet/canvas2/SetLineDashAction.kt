/*
 * Forwards a line dash pattern to the context after checking its interval count.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.text.CanvasBase
import com.syvonix.lib.applet.modules.log.FLog

internal object SetLineDashAction : (CanvasContext, CanvasBase.LineDash) -> Unit {

    override fun invoke(context: CanvasContext, t: CanvasBase.LineDash) {
        // An empty list or two or more intervals pass; one interval is only logged, so [4] leaves
        // the dash unchanged.
        if (t.intervals.isEmpty() || t.intervals.size >= 2) {
            context.setLineDash(t)
        } else {
            FLog.w("WebCanvasContext2D", "lineDash illegal arguments")
        }
    }

}
