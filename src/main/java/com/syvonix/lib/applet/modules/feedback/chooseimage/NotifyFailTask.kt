/*
 * A Runnable that calls onFail on its callback when run, so a failure report can be queued
 * wherever a Runnable is accepted.
 */
package com.syvonix.lib.applet.modules.feedback.chooseimage

import com.syvonix.lib.applet.interfaces.ICallback

/**
 *  通知调用失败的task
 */
internal class NotifyFailTask(
        private val callback: ICallback
) : Runnable {
    override fun run() {
        callback.onFail()
    }
}
