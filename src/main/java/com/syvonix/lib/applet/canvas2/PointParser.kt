package com.syvonix.lib.applet.canvas2

import org.json.JSONArray

internal object PointParser : (JSONArray) -> ParseResult<PointParams> {
    override fun invoke(data: JSONArray): ParseResult<PointParams> {
        // Fewer than two elements gives an empty result; with two or more, non-numeric entries
        // become 0.
        if (data.length() < 2) {
            return ParseResult.empty()
        }
        return ParseResult.success(PointParams(data.optDouble(0, 0.0).toFloat(), data.optDouble(1, 0.0).toFloat()))
    }
}
