/*
 * Wraps the array's first element as a string; optString yields an empty string when index 0 is
 * absent.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas2.CanvasCommands.Result
import org.json.JSONArray

internal object ParseStringArgs : (JSONArray) -> Result<String> {

    override fun invoke(value: JSONArray): Result<String> {
        return Result.of(value.optString(0))
    }

}
