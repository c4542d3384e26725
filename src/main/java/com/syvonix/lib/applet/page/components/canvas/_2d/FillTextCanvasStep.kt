/*
 * Builds fillText steps by pairing FillTextCreator, which parses the text arguments, with
 * FillTextDraw, which paints them, and handing the built action to createStep on the owner.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 *
 * @Description: 描述填充文字片段工厂
 */
internal class FillTextCanvasStep(private val scope: CanvasFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction
            .builder(FillTextCreator(data))
            .onDraw(FillTextDraw)
            .createStep(scope.owner)
    }
}
