/*
 * Builds a path draw step for an arcTo call: the first lambda reads two tangent points and a
 * radius from the JSON arguments, and the second adds the matching arcTo to the path when the step
 * is drawn.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import kotlin.jvm.internal.Lambda
import org.json.JSONArray

internal class ArcToPathStep(val outer: PathFactoryMapLambda) :
    Lambda<DrawStep>(2), Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, data: JSONArray): DrawStep =
        outer.context.thePath(parameters = {
            val x1 = data.optDouble(0).toFloat()
            val y1 = data.optDouble(1).toFloat()
            val x2 = data.optDouble(2).toFloat()
            val y2 = data.optDouble(3).toFloat()
            val radius = data.optDouble(4).toFloat()

            Canvas2DContext.ArcTo(x1, y1, x2, y2, radius)
        }, pathAction = { _, _, path, params ->
            path.arcTo(params.x1, params.y1, params.x2, params.y2, params.radius)
        })
}
