/*
 * Forwards QuadraticArgs to the context's arcTo, passing x, y, width, height and endRadius in that
 * order.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.QuadraticArgs

internal object QuadraticCurveAction : (CanvasContext, QuadraticArgs) -> Unit {

    override fun invoke(context: CanvasContext, t: QuadraticArgs) {
        context.arcTo(t.x, t.y, t.width, t.height, t.endRadius)
    }

}
