/*
 * Holds one solid ARGB color read from a JSON channel array and sets it as a paint's fill or
 * stroke; recycle frees nothing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import android.graphics.Color
import com.syvonix.lib.applet.modules.ext.getColorChannel
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import org.json.JSONArray

class ColorStyle(
    canvasContext: Canvas2DContext,
    type: String, colorJA: JSONArray
) : Style(canvasContext, type) {

    /**
     * The array is ordered red, green, blue, alpha, so index 3 supplies alpha and indices 0 to 2
     * the color channels.
     */
    val color = Color.argb(
        colorJA.getColorChannel(3),
        colorJA.getColorChannel(0),
        colorJA.getColorChannel(1),
        colorJA.getColorChannel(2)
    )

    override fun setFillStyle(context: Context, paint: MyPaint) {
        paint.setFillStyle(color)
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        paint.setStrokeStyle(color)
    }

    override fun recycle() {
    }
}
