package com.syvonix.lib.applet.sdk.event.handler

/**
 * Takes the host's answer to a page call the applet left to the host's custom event handler, with
 * the call's callback id.
 */
interface FinEventHandler {

    fun invoke(event: String, callbackId: String?, param: Any?)
}
