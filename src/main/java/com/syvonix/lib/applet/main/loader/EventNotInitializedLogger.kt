/*
 * Is a function object: invoking it logs a warning with the event, its params and the view id, and
 * a null viewId prints as "null". Its type fits the notInitialized parameter of runIfInitialized.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.modules.log.FLog

internal class EventNotInitializedLogger(
    private val event: String,
    private val params: String,
    private val viewId: Int?
) : () -> Unit {

    override fun invoke() {
        FLog.w(
            "FinAppletLoader",
            "sendToServiceJSBridge not initialized event:$event params:$params viewId:${viewId.toString()}"
        )
    }
}
