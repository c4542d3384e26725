/*
 * Reads x, y, width and height from the first four positions of a JSON array, narrowing each to
 * float.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.RectArgs
import com.syvonix.lib.applet.canvas2.CanvasCommands.Result
import org.json.JSONArray

internal object ParseRectArgs : (JSONArray) -> Result<RectArgs> {

    override fun invoke(value: JSONArray): Result<RectArgs> {
        val x = value.optDouble(0, 0.0).toFloat()
        val y = value.optDouble(1, 0.0).toFloat()
        // Missing or non-numeric entries default to 0, so [5, 5] yields a zero-size rectangle at
        // (5, 5).
        val width = value.optDouble(2, 0.0).toFloat()
        val height = value.optDouble(3, 0.0).toFloat()
        return Result.of(RectArgs(x, y, width, height))
    }

}
