/*
 * Adds a cubic Bezier step to the context, passing both control points and the end point
 * unchanged.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.BezierArgs

internal object BezierCurveAction : (CanvasContext, BezierArgs) -> Unit {

    override fun invoke(context: CanvasContext, t: BezierArgs) {
        context.bezierCurveTo(t.cp1x, t.cp1y, t.cp2x, t.cp2y, t.x, t.y)
    }

}
