/*
 * Runs on the UI thread with the first compression result, and either answers the callback or
 * starts one retry at the original size.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.modules.ext.WeakHolder
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CompressImageRunnable(
    val task: CompressImageTask,
    private val receiver: WeakHolder<MediaApiHandler>,
    val saved: Ref.BooleanRef
) : Runnable {

    override fun run() {
        // Once the handler is destroyed nothing is reported, not even a failure.
        if (task.handler.isDestroyed()) {
            return
        }
        if (saved.element) {
            task.callback.onSuccess(JSONObject().put("tempFilePath", task.tempPath))
        } else if (task.widthRef.element == task.origWidth && task.heightRef.element == task.origHeight) {
            task.callback.fail("decode image fail")
        } else {
            // Retry once with the original width and height
            FLog.d("ImageModuleHandler", "compressImage error, try original width/height compress again")
            receiver.runAsync(task = CompressImageReceiver(this))
        }
    }
}
