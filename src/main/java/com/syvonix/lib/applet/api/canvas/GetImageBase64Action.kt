/*
 * Reads a rectangle of pixels from a Canvas2 context and returns them Base64-encoded in a success
 * JSON with the width and height, or returns a failure JSON carrying the method and the error
 * message.
 */
package com.syvonix.lib.applet.api.canvas

import android.util.Base64
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.canvas.base.Canvas2
import org.json.JSONObject

class GetImageBase64Action(
    private val options: JSONObject,
    private val event: String,
    private val method: String
) : Function1<Canvas2, String> {

    override fun invoke(canvas: Canvas2): String {
        try {
            // Any key that is missing defaults to 0, so an empty options object asks for a 0-by-0
            // region at the origin.
            val x = options.optInt("x", 0)
            val y = options.optInt("y", 0)
            val width = options.optInt("width", 0)
            val height = options.optInt("height", 0)
            val imageData = canvas.canvasContext.createImageData(x, y, width, height)
            val buffer = imageData.buffer
            // Rewinding makes the copy start at position 0, and limit() decides how many bytes are
            // copied.
            buffer.rewind()
            val bytes = ByteArray(buffer.limit())
            buffer.get(bytes)
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            return apiOk(event).put("data", JSONObject().apply {
                put("data", base64)
                put("width", imageData.width)
                put("height", imageData.height)
            }).toString()
        } catch (e: Throwable) {
            // Every Throwable, errors included, is turned into a failure response instead of
            // reaching the caller.
            e.printStackTrace()
            return apiFailString(event, "$method - ${e.message}")
        }
    }
}
