/*
 * Builds a draw step that copies the first JSON argument, unchecked, into the paint's
 * textBaseline.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class SetTextBaselinePaintStep(private val outer: PaintFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            // A missing argument yields an empty string rather than an error.
            data.optString(0)
        }.onDraw { _, paint, argument ->
            paint.textBaseline = argument
        }.createStep(outer.canvas2DContext)
    }
}
