/*
 * Builds a path draw step for a bezierCurveTo call. The first lambda reads two control points and
 * an end point from the JSON arguments into a BezierCurveTo. The second lambda extends the path
 * from its current point with cubicTo when the step runs.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import kotlin.jvm.internal.Lambda
import org.json.JSONArray

internal class BezierCurveToPathStep(val outer: PathFactoryMapLambda) :
    Lambda<DrawStep>(2), Function2<String, JSONArray, DrawStep> {
    /**
     * optDouble reads missing or non-numeric entries as NaN, which reach cubicTo unchanged.
     */
    override fun invoke(method: String, data: JSONArray): DrawStep =
        outer.context.thePath(parameters = {
            val cp1x = data.optDouble(0).toFloat()
            val cp1y = data.optDouble(1).toFloat()
            val cp2x = data.optDouble(2).toFloat()
            val cp2y = data.optDouble(3).toFloat()
            val x = data.optDouble(4).toFloat()
            val y = data.optDouble(5).toFloat()

            Canvas2DContext.BezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y)
        }, pathAction = { _, _, path, params ->
            path.cubicTo(
                params.cp1x,
                params.cp1y,
                params.cp2x,
                params.cp2y,
                params.x,
                params.y
            )
        })
}
