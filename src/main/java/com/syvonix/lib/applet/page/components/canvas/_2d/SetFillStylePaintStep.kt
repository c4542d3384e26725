/*
 * Turns a fill-style call and its JSON arguments into a draw step: Style.create builds a Style
 * from the arguments, onDraw applies it to the paint, and onRecycle releases it through
 * style.recycle.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style
import org.json.JSONArray

class SetFillStylePaintStep(private val outer: PaintFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder { Style.create(outer.canvas2DContext, data) }
            .onDraw { _, paint, style ->
                val context = outer.canvas2DContext
                // The context is read from outer when drawing, so the step uses whatever
                // canvas2DContext holds at that moment.
                style.setFillStyle(context.context, paint)
            }
            .onRecycle { style -> style.recycle() }
            .createStep(outer.canvas2DContext)
    }
}
