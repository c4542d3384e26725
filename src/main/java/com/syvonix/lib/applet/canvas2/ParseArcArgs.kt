/*
 * Reads arc arguments from a JSON array by position: x, y, radius, start angle, end angle, then a
 * counterclockwise flag.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.ArcArgs
import com.syvonix.lib.applet.canvas2.CanvasCommands.Result
import org.json.JSONArray

internal object ParseArcArgs : (JSONArray) -> Result<ArcArgs> {

    override fun invoke(value: JSONArray): Result<ArcArgs> {
        val x = value.optDouble(0, 0.0).toFloat()
        val y = value.optDouble(1, 0.0).toFloat()
        val r = value.optDouble(2, 0.0).toFloat()
        val sAngle = value.optDouble(3, 0.0).toFloat()
        val eAngle = value.optDouble(4, 0.0).toFloat()
        // Missing numbers become 0 and a missing flag becomes false, so a short array still yields
        // arguments.
        val counterclockwise = value.optBoolean(5, false)
        return Result.of(ArcArgs(x, y, r, sAngle, eAngle, counterclockwise))
    }

}
