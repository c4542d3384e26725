/*
 * Passes a putImageData call to a Canvas2 context as a serialized batch of actions and returns a
 * success JSON for the event.
 */
package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.canvas.base.Canvas2
import org.json.JSONArray
import org.json.JSONObject

class PutImageDataAction(
    private val options: JSONObject,
    private val event: String
) : Function1<Canvas2, String> {

    override fun invoke(canvas: Canvas2): String {
        val ctx = canvas.canvasContext
        // The raw options become the single argument of one putImageData action, and the reserve
        // flag is sent along to serializeOptions.
        val hex = JSONObject()
            .put(
                "actions",
                JSONArray().put(
                    JSONObject().apply {
                        put("method", "putImageData")
                        put("data", JSONArray().put(options))
                    }
                )
            ).put(
                "reserve", true
            )
        ctx.serializeOptions(hex)
        return apiOk(event).toString()
    }
}
