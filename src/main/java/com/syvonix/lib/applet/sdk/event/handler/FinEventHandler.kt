package com.syvonix.lib.applet.sdk.event.handler

/**
 * Takes the host's answer to an event the applet left to the host's custom event handler: the
 * answer to a page call ([invoke], with the call's callback id) or to a custom event
 * ([customInvoke]).
 */
interface FinEventHandler {

    fun invoke(event: String, callbackId: String?, param: Any?) {}

    fun customInvoke(event: String, params: Any?): Any? = null
}
