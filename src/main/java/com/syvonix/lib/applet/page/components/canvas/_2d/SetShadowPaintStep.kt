/*
 * Turns a shadow call into a draw step. The data is parsed once into a ShadowLayer, and each draw
 * passes it to the paint's setShadowLayer.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Color

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class SetShadowPaintStep(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep? {

    override fun invoke(method: String, data: JSONArray): DrawStep? {
        return Canvas2DContext.CreateExtraAction
            .builder {
                val offsetX = data.optDouble(0).toFloat()
                val offsetY = data.optDouble(1).toFloat()
                val blur = data.optDouble(2).toFloat()
                // Color is given as [r, g, b, a]
                data.getJSONArray(3).let {
                    val r = it.optInt(0)
                    val g = it.optInt(1)
                    val b = it.optInt(2)
                    Color.argb(
                        it.optInt(3),
                        r, g, b
                    )
                }.let {
                    // Blur becomes the radius. For example, [2, 3, 4, [0, 0, 0, 128]] gives radius
                    // 4, dx 2, dy 3 and half-transparent black.
                    Canvas2DContext.ShadowLayer(
                        blur,
                        offsetX,
                        offsetY,
                        it
                    )
                }
            }
            .onDraw { _, paint, value ->
                paint.setShadowLayer(value.radius, value.dx, value.dy, value.shadowColor)
            }
            .createStep(canvas2DContext)
    }

}
