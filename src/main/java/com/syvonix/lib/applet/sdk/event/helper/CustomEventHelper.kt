package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler

/**
 * A custom event to the host's custom event handler, whose answer goes to [FinEventHandler.customInvoke].
 */
object CustomEventHelper {

    fun invokeCustomEvent(host: Host, event: String, params: String?, handler: FinEventHandler, key: String) {
        EventHelper.invokeEvent(host, event, params, null, object : FinEventHandler {
            override fun invoke(event: String, callbackId: String?, param: Any?) {
                handler.customInvoke(event, param)
            }
        }, key)
    }
}
