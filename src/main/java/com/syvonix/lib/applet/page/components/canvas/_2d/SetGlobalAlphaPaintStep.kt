/*
 * Builds a draw step for globalAlpha: the first JSON argument is read with getColorChannel, and
 * the result is assigned to the paint's globalAlpha when the step draws.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.modules.ext.getColorChannel
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class SetGlobalAlphaPaintStep(private val outer: PaintFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            data.getColorChannel(0)
        }.onDraw { _, paint, argument ->
            paint.globalAlpha = argument
        }.createStep(outer.canvas2DContext)
    }
}
