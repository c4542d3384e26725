/*
 * Builds a draw step that sets the paint's stroke cap from a name given in the call's first
 * argument.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Paint
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class SetLineCapPaintStep(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction
            .builder {
                data.optString(0)
            }
            .onDraw { _: Canvas, paint: MyPaint, value: String ->
                if (Canvas2DContext.LINE_CAPS.contains(value)) {
                    // The LINE_CAPS check comes first because Enum.valueOf throws on unknown
                    // names; a value like "round" is uppercased to match ROUND, and values not
                    // listed leave the cap as it was.
                    paint.strokeCap = Paint.Cap.valueOf(value.uppercase())
                }
            }
            .createStep(context)
    }
}
