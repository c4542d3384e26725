/*
 * Builds a draw step for textAlign: TextAlignCreator derives the value from the JSON arguments,
 * and on draw an accepted value is turned into a Paint.Align on the paint.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class SetTextAlignPaintStep(private val outer: PaintFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder(TextAlignCreator(data))
            .onDraw { _, paint, align ->
                if (Canvas2DContext.TEXT_ALIGNS.contains(align)) {
                    // "start" and "end" have no Paint.Align counterpart
                    val finalAlign = when (align) {
                        "start" -> "left"
                        "end" -> "right"
                        else -> align
                    }
                    // valueOf needs the uppercase constant name, so "center" becomes CENTER and
                    // "end" becomes RIGHT; a name other than LEFT, CENTER or RIGHT throws
                    // IllegalArgumentException.
                    paint.textAlign = Paint.Align.valueOf(finalAlign.uppercase())
                }
            }
            .createStep(outer.canvas2DContext)
    }
}
