/*
 * Reads six transform values from a JSON array by position, defaulting missing entries to the
 * identity matrix [1, 0, 0, 1, 0, 0].
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.Result
import org.json.JSONArray

internal object ParseTransformArgs : (JSONArray) -> Result<FloatArray> {

    override fun invoke(value: JSONArray): Result<FloatArray> {
        val doubles = floatArrayOf(
            value.optDouble(0, 1.0).toFloat(),
            value.optDouble(1, 0.0).toFloat(),
            value.optDouble(2, 0.0).toFloat(),
            value.optDouble(3, 1.0).toFloat(),
            value.optDouble(4, 0.0).toFloat(),
            value.optDouble(5, 0.0).toFloat()
        )
        // A zero horizontal or vertical scale falls back to 1.
        if (doubles[0] == 0f) doubles[0] = 1.0f
        // Index 3 is checked on its own, so [0, 0, 0, 0, 5, 5] becomes [1, 0, 0, 1, 5, 5].
        if (doubles[3] == 0f) doubles[3] = 1.0f
        return Result.of(doubles)
    }

}
