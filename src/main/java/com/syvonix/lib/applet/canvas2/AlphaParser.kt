/*
 * Parses one alpha value from a JSON command array and sets it as the context's global alpha.
 */
package com.syvonix.lib.applet.canvas2

import org.json.JSONArray

class AlphaParser internal constructor() : CommandCodec<Float> {
    /**
     * Dividing by 255 maps 0..255 onto 0..1, so 128 becomes about 0.502; a missing element gives
     * NaN.
     */
    override fun parse(data: JSONArray): ParseResult<Float> {
        // Alpha arrives in the 0..255 range
        return ParseResult.success(data.optDouble(0).toFloat() / 255)
    }

    override fun apply(context: CanvasContext, data: Float) {
        context.setGlobalAlpha(data)
    }
}
