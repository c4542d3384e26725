/*
 * Turns a miter-limit call into a draw step that reads the first argument as a float and assigns
 * it to the paint's stroke miter on draw.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class SetMiterLimitPaintStep(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep? {

    override fun invoke(method: String, data: JSONArray): DrawStep? {
        return Canvas2DContext.CreateExtraAction
            .builder { data.optDouble(0).toFloat() }
            .onDraw { _, paint, value ->
                paint.strokeMiter = value
            }
            .createStep(canvas2DContext)
    }

}
