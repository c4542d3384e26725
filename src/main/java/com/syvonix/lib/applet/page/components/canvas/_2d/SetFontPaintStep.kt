/*
 * Builds a draw step that sets the text size from a font string; the builder extracts a pixel size
 * and onDraw applies it.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class SetFontPaintStep(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        // For "italic bold 16px serif" the last matching token is "16px", giving 16f; "12.5px" and
        // "16PX" fail the digits-only, case-sensitive pattern.
        return Canvas2DContext.CreateExtraAction
            .builder {
                // Size of the last "<n>px" token in the font string, or -1 if there is none
                data.optString(0, "")
                    .trim()
                    .split(" ")
                    .filter { it.isNotEmpty() }
                    .lastOrNull { it.matches("\\d+px".toRegex()) }
                    ?.replace("px", "", true)
                    ?.toFloat()
                    ?: -1f
            }
            .onDraw { _: Canvas, paint: MyPaint, value: Float ->
                if (value > 0) {
                    // A -1 from the builder or a 0px size leaves the earlier text size unchanged.
                    paint.textSize = value
                }
            }
            .createStep(context)
    }
}
