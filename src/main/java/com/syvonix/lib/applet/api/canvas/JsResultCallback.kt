/*
 * Receives a JavaScript evaluation result and stores it as a canvasMethod success JSON in the
 * shared AtomicReference. It then releases the latch so that a waiting thread can read the result.
 */
package com.syvonix.lib.applet.api.canvas

import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.modules.ext.unescapeJson
import com.syvonix.lib.applet.modules.log.FLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class JsResultCallback<T>(
    private val options: JSONObject?,
    private val result: AtomicReference<String?>,
    private val latch: CountDownLatch
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        // The value starts as the raw string, so text that is not a JSON object is still returned
        // unchanged.
        var data: Any? = value
        FLog.d("CanvasModule", "notifyPageCanvasMethod(${options?.optString("method")}) ValueCallback-${Thread.currentThread().name} value.size=${value?.length} value=$value")
        try {
            // Unescaping first turns an escaped JSON string into text that can be parsed. A null
            // value or text that is not an object ends in the catch, which leaves data as the raw
            // value.
            data = JSONObject(value?.unescapeJson())
        } catch (e: Exception) {
            FLog.d("CanvasModule", "notifyPageCanvasMethod ValueCallback value is not json object. $e")
        }
        result.set(apiOk("canvasMethod").put("data", data).toString())
        // The countdown happens only after set, so whoever awaits the latch reads the stored
        // result.
        latch.countDown()
    }
}
