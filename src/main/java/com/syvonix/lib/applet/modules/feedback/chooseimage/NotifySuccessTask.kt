/*
 * A Runnable that passes its stored JSON result to the callback's onSuccess when run; every run
 * delivers that same object.
 */
package com.syvonix.lib.applet.modules.feedback.chooseimage

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * 通知调用成功的task
 */
internal class NotifySuccessTask(
        private val callback: ICallback,
        private val result: JSONObject
) : Runnable {
    override fun run() {
        callback.onSuccess(result)
    }
}
