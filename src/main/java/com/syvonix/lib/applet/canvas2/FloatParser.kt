package com.syvonix.lib.applet.canvas2

import org.json.JSONArray

/**
 * Reads one number, defaulting to 0 when it is missing or not numeric.
 */
internal object FloatParser : (JSONArray) -> ParseResult<Float> {
    override fun invoke(data: JSONArray): ParseResult<Float> {
        return ParseResult.success(data.optDouble(0, 0.0).toFloat())
    }
}
