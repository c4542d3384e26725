/*
 * Answers a getImageData request by taking x and y from options and requiring width and height. It
 * reads the pixels through a FutureTask posted to the main handler, then Base64-encodes them into
 * a success JSON.
 */
package com.syvonix.lib.applet.api.canvas

import android.util.Base64
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.modules.ext.hasNonNullValueKeys
import com.syvonix.lib.applet.utils.MainHandler
import java.util.concurrent.FutureTask
import org.json.JSONObject

class GetImageDataTask(
    val api: CanvasApi,
    private val options: JSONObject,
    val canvasId: String,
    private val event: String,
    private val method: String
) : Function0<String> {

    override fun invoke(): String {
        val x = options.optInt("x", 0)
        val y = options.optInt("y", 0)
        // Width and height must both be present and non-null; otherwise a failure naming the
        // method is returned and no read is posted.
        return if (options.hasNonNullValueKeys("width", "height")) {
            val width = options.optInt("width")
            val height = options.optInt("height")
            // Read the pixels on the main thread and wait for the result here.
            val future = FutureTask(
                GetImageDataCallable(this, x, y, width, height)
            )
            MainHandler.handler.post(future)
            // This blocks until the handler runs the callable, and an exception in the read comes
            // back from get() wrapped in ExecutionException. If this runs on the handler's own
            // thread, the posted task can never run, so get() waits forever.
            val imageData = future.get()
            val base64 = Base64.encodeToString(imageData.bytes, Base64.NO_WRAP)
            apiOk(event).put("data", JSONObject().apply {
                put("data", base64)
                put("width", imageData.width)
                put("height", imageData.height)
            }).toString()
        } else {
            apiFailString(event, "$method - No width or height")
        }
    }
}
