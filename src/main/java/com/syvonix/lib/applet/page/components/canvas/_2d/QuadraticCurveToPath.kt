/*
 * Path action that adds a quadratic curve segment to the shared CanvasPath, using control point
 * (cpx, cpy) and end point (x, y).
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.graphics.canvas.path.CanvasPath

internal object QuadraticCurveToPath : (Canvas, MyPaint, CanvasPath, Canvas2DContext.QuadraticCurveTo) -> Unit {
    override fun invoke(
        canvas: Canvas,
        paint: MyPaint,
        path: CanvasPath,
        params: Canvas2DContext.QuadraticCurveTo
    ) {
        path.quadTo(params.cpx, params.cpy, params.x, params.y)
    }
}
