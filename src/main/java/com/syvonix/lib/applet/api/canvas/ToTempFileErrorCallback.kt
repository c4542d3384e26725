/*
 * Reports a failed temp-file export to the action's callback. It passes the error message to
 * messageOrElse, with UnknownErrorMessage as the fallback.
 */
package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.modules.ext.messageOrElse

class ToTempFileErrorCallback(private val action: ToTempFilePathAction) : Function1<Throwable, Unit> {

    override fun invoke(p1: Throwable) {
        handleError(p1)
    }

    fun handleError(error: Throwable) {
        // Nothing is reported when the action has no callback.
        action.callback?.onFail(apiFail(action.event, messageOrElse(error.message, UnknownErrorMessage(error))))
    }
}
