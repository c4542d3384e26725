/*
 * Builds the clearRect draw step: each call wraps the JSON arguments in a ClearRectAction and
 * registers it through scope.owner.newStep, returning the resulting DrawStep.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 *
 * @Description: 描述清空画布特定区域绘图片段工厂
 */
internal class ClearRectCanvasStep(private val scope: CanvasFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return ClearRectAction(data).let(scope.owner::newStep)
    }
}
