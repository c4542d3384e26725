package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.text.CanvasBase
import org.json.JSONArray

/**
 * Reads setLineDash's arguments as the page 2D canvas takes them: [[intervals...], phase].
 */
internal object LineDashParser : (JSONArray) -> ParseResult<CanvasBase.LineDash> {
    override fun invoke(data: JSONArray): ParseResult<CanvasBase.LineDash> {
        val array = data.optJSONArray(0) ?: return ParseResult.empty()
        val intervals = FloatArray(array.length()) { array.optDouble(it).toFloat() }
        return ParseResult.success(CanvasBase.LineDash(intervals, data.optDouble(1, 0.0).toFloat()))
    }
}
