/*
 * Parses strokeText arguments [text, x, y, maxWidth] into a Canvas2DContext.Text, using the same
 * layout as FillTextCreator.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.modules.ext.orDefault
import org.json.JSONArray

internal class StrokeTextCreator(private val data: JSONArray) : () -> Canvas2DContext.Text {

    override fun invoke(): Canvas2DContext.Text {
        // getString throws JSONException if index 0 is missing, while absent numbers read as NaN.
        val text = data.getString(0)
        val x = data.optDouble(1).toFloat()
        val y = data.optDouble(2).toFloat()
        // The maxWidth read by optDouble then goes through orDefault with -1f.
        val maxWidth = data.optDouble(3).orDefault(-1f).toFloat()
        return Canvas2DContext.Text(text, x, y, maxWidth)
    }
}
