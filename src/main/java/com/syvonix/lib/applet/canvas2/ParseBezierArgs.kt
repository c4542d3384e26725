/*
 * Reads six numbers from a JSON array by position as first control point, second control point and
 * end point, each narrowed to float.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.BezierArgs
import com.syvonix.lib.applet.canvas2.CanvasCommands.Result
import org.json.JSONArray

internal object ParseBezierArgs : (JSONArray) -> Result<BezierArgs> {

    override fun invoke(value: JSONArray): Result<BezierArgs> {
        val cp1x = value.optDouble(0, 0.0).toFloat()
        val cp1y = value.optDouble(1, 0.0).toFloat()
        val cp2x = value.optDouble(2, 0.0).toFloat()
        val cp2y = value.optDouble(3, 0.0).toFloat()
        // Missing or non-numeric entries become 0, so [10, 20] yields control point (10, 20) and
        // zeros elsewhere.
        val x = value.optDouble(4, 0.0).toFloat()
        val y = value.optDouble(5, 0.0).toFloat()
        return Result.of(BezierArgs(cp1x, cp1y, cp2x, cp2y, x, y))
    }

}
