/*
 * Final UI-thread step of the retry. Unless the handler is destroyed, it reports tempPath on
 * success or "decode image fail" otherwise, with no further retry.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.fail
import org.json.JSONObject

internal class CompressImageUiRunnable(
    private val receiver: CompressImageReceiver
) : Runnable {

    private fun notifyResult() {
        if (receiver.runnable.task.handler.isDestroyed()) {
            return
        }
        if (receiver.runnable.saved.element) {
            receiver.runnable.task.callback.onSuccess(
                JSONObject().put(
                    "tempFilePath",
                    receiver.runnable.task.tempPath
                )
            )
        } else {
            receiver.runnable.task.callback.fail("decode image fail")
        }
    }

    override fun run() {
        notifyResult()
    }
}
