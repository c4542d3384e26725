/*
 * Reads five numbers from a JSON array by position into QuadraticArgs: control point, end point
 * and an end radius, each narrowed to float.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.QuadraticArgs
import com.syvonix.lib.applet.canvas2.CanvasCommands.Result
import org.json.JSONArray

internal object ParseQuadraticArgs : (JSONArray) -> Result<QuadraticArgs> {

    override fun invoke(value: JSONArray): Result<QuadraticArgs> {
        val cpx = value.optDouble(0, 0.0).toFloat()
        val cpy = value.optDouble(1, 0.0).toFloat()
        val x = value.optDouble(2, 0.0).toFloat()
        val y = value.optDouble(3, 0.0).toFloat()
        // The fifth entry is optional; when absent or non-numeric it is 0, like every other field
        // here.
        val endRadius = value.optDouble(4, 0.0).toFloat()
        return Result.of(QuadraticArgs(cpx, cpy, x, y, endRadius))
    }

}
