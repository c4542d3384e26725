/*
 * Handles an error raised while the chooseMedia result is built. It logs the thread name, prints
 * the stack trace, logs an error and then calls onFail with no arguments.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog

internal class ChooseMediaErrorHandler(private val callback: ICallback) :
    (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        FLog.d("MediaModule", "handleResult onError thread=${Thread.currentThread().name}")
        error.printStackTrace()
        FLog.e("MediaModule", "chooseMedia assemble result exception!")
        callback.onFail()
    }
}
