/*
 * Creates image draw steps. Each call builds an ImageStepAction from the JSON arguments, starts
 * its execute with the owner's context, and then registers it through newStep.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 *
 * @Description: 描述图片片段工厂
 */
internal class DrawImageCanvasStep(
    internal val scope: CanvasFactoryScope
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return ImageStepAction(
            this,
            method,
            data,
            scope.owner.context,
            data
        ).also {
            // When the callback runs, it logs the canvas id and method and then invalidates the
            // owner, so the canvas redraws once execute reports back.
            it.execute(scope.owner.context) {
                FLog.d("Canvas2DContext", "execute(${scope.owner.iCanvas.canvasId} - $method)")
                scope.owner.invalidate()
            }
        }.let(scope.owner::newStep)
    }
}
