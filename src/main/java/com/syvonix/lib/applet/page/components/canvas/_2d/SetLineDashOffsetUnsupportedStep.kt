/*
 * Handles lineDashOffset by wrapping the method name and raw JSON arguments in an
 * UnsupportedAction and making a step from it with newStep, instead of changing the paint.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class SetLineDashOffsetUnsupportedStep(private val outer: PaintFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return outer.canvas2DContext.newStep(Canvas2DContext.UnsupportedAction(method, data))
    }
}
