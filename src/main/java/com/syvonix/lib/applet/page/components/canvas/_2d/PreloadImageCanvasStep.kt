/*
 * Factory whose every call wraps the method name and arguments in
 * Canvas2DContext.UnsupportedAction and registers it with scope.owner.newStep.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 *
 * @Description: 描述默认绘制片段工厂
 */
internal class PreloadImageCanvasStep(private val scope: CanvasFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.UnsupportedAction(method, data).let(scope.owner::newStep)
    }
}
