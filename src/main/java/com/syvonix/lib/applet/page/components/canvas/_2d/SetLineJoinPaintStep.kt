/*
 * Turns a line-join call into a draw step that keeps the first argument as text and sets the
 * paint's stroke join from it when drawing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import java.util.Locale

import org.json.JSONArray

internal class SetLineJoinPaintStep(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep? {

    override fun invoke(method: String, data: JSONArray): DrawStep? {
        return Canvas2DContext.CreateExtraAction
            .builder { data.optString(0) }
            .onDraw { _, paint, value ->
                if (Canvas2DContext.LINE_JOINS.contains(value)) {
                    paint.strokeJoin = Paint.Join.valueOf(value.uppercase(Locale.ROOT))
                }
            }
            .createStep(canvas2DContext)
    }

}
