/*
 * Builds a draw step that sets the paint's strokeWidth from the first JSON argument; for example,
 * [2.5] gives 2.5f.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class SetLineWidthPaintStep(private val outer: PaintFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            // optDouble returns NaN for a missing or non-numeric argument, and NaN stays NaN after
            // toFloat.
            data.optDouble(0).toFloat()
        }.onDraw { _, paint, argument ->
            paint.strokeWidth = argument
        }.createStep(outer.canvas2DContext)
    }
}
