/*
 * Handles a putImageData request by reading the position and dirty rectangle from options and
 * posting the pixel write to the main handler. It returns success without waiting for that write.
 */
package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject

class PutImageDataTask(
    val api: CanvasApi,
    private val options: JSONObject,
    val width: Int,
    val height: Int,
    val canvasId: String,
    val bytes: ByteArray,
    private val event: String
) : Function0<String> {

    override fun invoke(): String {
        val x = options.optDouble("x").orDefault(0.0).toFloat()
        val y = options.optDouble("y").orDefault(0.0).toFloat()
        val dirtyX = options.optInt("dirtyX", 0)
        val dirtyY = options.optInt("dirtyY", 0)
        // The dirty size defaults to the rest of the image past the dirty origin, so a width of
        // 100 with dirtyX 20 gives 80.
        val dirtyWidth = options.optInt("dirtyWidth", width - dirtyX)
        val dirtyHeight = options.optInt("dirtyHeight", height - dirtyY)
        MainHandler.handler.post(PutBytesRunnable(this, x, y, dirtyX, dirtyY, dirtyWidth, dirtyHeight))
        // Success is returned before the posted write runs, so a failure during the write is not
        // reported to the caller.
        return apiOk(event).toString()
    }
}
