/*
 * Abstract base for canvas fill and stroke styles, with a factory that picks the concrete subclass
 * from a JSON array whose first element names the type.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import org.json.JSONArray

abstract class Style(val canvasContext: Canvas2DContext, val type: String) {
    companion object {
        /**
         * Expected layouts are ["normal", color], ["linear" or "radial", positions, stops] and
         * ["pattern", path, mode]; any other type falls through to the exception below.
         */
        fun create(canvasContext: Canvas2DContext, style: JSONArray): Style {
            val type = style.getString(0)
            when(type) {
                "normal" -> return ColorStyle(canvasContext, type, style.getJSONArray(1))
                "linear", "radial" -> return GradientStyle(
                    canvasContext,
                    type,
                    style.optJSONArray(1),
                    style.optJSONArray(2)
                )
                "pattern" -> return PatternStyle(canvasContext, type, style.getString(1), style.getString(2))
            }

            throw IllegalArgumentException("Create Style($type) error, unknown type($type).")
        }
    }

    abstract fun setFillStyle(context: Context, paint: MyPaint)
    abstract fun setStrokeStyle(context: Context, paint: MyPaint)
    abstract fun recycle()
}
