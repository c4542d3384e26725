package com.syvonix.lib.applet.canvas2

import android.graphics.RectF

import org.json.JSONArray

/**
 * Reads x, y, width and height, each defaulting to 0 when missing, and builds edge coordinates.
 */
internal object RectParser : (JSONArray) -> ParseResult<RectF> {
    override fun invoke(data: JSONArray): ParseResult<RectF> {
        val x = data.optDouble(0, 0.0).toFloat()
        val y = data.optDouble(1, 0.0).toFloat()
        val w = data.optDouble(2, 0.0).toFloat()
        val h = data.optDouble(3, 0.0).toFloat()
        // For example, [10, 20, 30, 40] gives left 10, top 20, right 40 and bottom 60.
        return ParseResult.success(RectF(x, y, x + w, y + h))
    }
}
