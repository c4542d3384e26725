/*
 * Reads transform fields a to f from the array's first object into a State, passing b and d in
 * swapped positions.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import org.json.JSONArray

internal class StateParams(private val data: JSONArray) : (() -> Canvas2DContext.State) {
    override fun invoke(): Canvas2DContext.State {
        val obj = data.getJSONObject(0)
        // optDouble gives NaN for a missing or non-numeric field, so the State can carry NaN
        // values.
        val a = obj.optDouble("a").toFloat()
        val b = obj.optDouble("b").toFloat()
        val c = obj.optDouble("c").toFloat()
        val d = obj.optDouble("d").toFloat()
        val e = obj.optDouble("e").toFloat()
        val f = obj.optDouble("f").toFloat()
        return Canvas2DContext.State(a, d, c, b, e, f)
    }
}
