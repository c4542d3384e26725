package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.toSafeText

import org.json.JSONArray

internal object TextParser : (JSONArray) -> ParseResult<TextParams> {
    override fun invoke(data: JSONArray): ParseResult<TextParams> {
        // For a missing coordinate optDouble gives NaN, and the value then goes through orZero.
        return ParseResult.success(
            TextParams(
                text = data.optString(0).toSafeText(),
                x = data.optDouble(1).toFloat().orZero(),
                y = data.optDouble(2).toFloat().orZero()
            )
        )
    }
}
