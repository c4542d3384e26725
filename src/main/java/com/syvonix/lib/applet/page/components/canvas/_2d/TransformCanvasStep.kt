/*
 * Multiplies a transform onto the canvas's current one. The step parses six numbers into a
 * Transform, and onDraw copies the canvas matrix, post-concatenates scale, skew and translation,
 * then sets the result back. Unlike SetTransformCanvasStep, successive steps accumulate.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class TransformCanvasStep(private val scope: CanvasFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return scope.owner.newStep(object :
            Canvas2DContext.CreateExtraAction<Canvas2DContext.Transform>() {
            // Argument order matches SetTransformCanvasStep: indices 0, 3, 2, 1, 4, 5.
            override fun onCreateExtra(): Canvas2DContext.Transform = Canvas2DContext.Transform(
                data.optDouble(0).toFloat(),
                data.optDouble(3).toFloat(),
                data.optDouble(2).toFloat(),
                data.optDouble(1).toFloat(),
                data.optDouble(4).toFloat(),
                data.optDouble(5).toFloat(),
                Matrix()
            )

            override fun onDraw(canvas: Canvas, paint: MyPaint, t: Canvas2DContext.Transform) {
                // Starting from the current matrix keeps the size scale and earlier transforms,
                // and scale and skew are applied here without multiplying by xScale or yScale.
                canvas.getMatrix(t.matrix)
                val matrix = t.matrix
                matrix.postScale(t.scaleX, t.scaleY)
                matrix.postSkew(t.skewX, t.skewY)
                // Post-concatenated translation acts in pixels, so it is scaled by hand:
                // translateX 5 with xScale 2 shifts 10 pixels.
                matrix.postTranslate(t.translateX * scope.owner.xScale, t.translateY * scope.owner.yScale)
                canvas.setMatrix(t.matrix)
            }
        })
    }
}
