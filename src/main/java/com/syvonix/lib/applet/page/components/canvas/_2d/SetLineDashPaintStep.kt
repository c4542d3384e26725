/*
 * Turns a line-dash call into a draw step. The step builds one DashPathEffect from the data and
 * assigns it to the paint when drawing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.DashPathEffect

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class SetLineDashPaintStep(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep? {

    override fun invoke(method: String, data: JSONArray): DrawStep? {
        return Canvas2DContext.CreateExtraAction
            .builder {
                // Index 0 must be a JSON array, or getJSONArray throws. For example, [[5, 3], 2]
                // gives intervals [5f, 3f] and phase 2f.
                val array = data.getJSONArray(0)
                val size = array.length()
                val intervals = FloatArray(size) {
                    array.optDouble(it).toFloat()
                }
                val phase = data.optDouble(1).toFloat()
                // An empty interval list yields null, which clears any earlier dash effect from
                // the paint.
                if (intervals.isEmpty()) null else DashPathEffect(intervals, phase)
            }
            .onDraw { _, paint, pathEffect ->
                paint.pathEffect = pathEffect
            }
            .createStep(canvas2DContext)
    }

}
