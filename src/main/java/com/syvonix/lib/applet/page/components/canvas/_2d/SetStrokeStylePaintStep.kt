/*
 * Turns a stroke-style call into a draw step holding a Style built from the data. Drawing applies
 * it to the paint as the stroke style, and recycling releases it through style.recycle.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style

import org.json.JSONArray

internal class SetStrokeStylePaintStep(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep? {

    override fun invoke(method: String, data: JSONArray): DrawStep? {
        return Canvas2DContext.CreateExtraAction
            .builder { Style.create(canvas2DContext, data) }
            .onDraw { _, paint, style -> style.setStrokeStyle(canvas2DContext.context, paint) }
            .onRecycle { style -> style.recycle() }
            .createStep(canvas2DContext)
    }

}
