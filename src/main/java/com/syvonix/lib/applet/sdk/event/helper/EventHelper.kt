package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.ICustomEventHandler

/**
 * Hands an applet event to the host's custom event handler and its answer back to [FinEventHandler].
 * Events are keyed by [invokeEvent]'s digest key: one answer per key is delivered, while an event of
 * the same key waits, a second one is not sent again. Without a host handler the answer is null.
 */
object EventHelper {

    private val handlers = HashMap<String, ICustomEventHandler?>()
    private val pending = HashSet<String>()

    fun invokeEvent(host: Host, event: String, params: String?, callbackId: String?, handler: FinEventHandler, key: String) {
        val hostHandler = hostHandler(host.finAppConfig.customEventHandlerClass)
        if (hostHandler == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        if (!pending.add(key)) return
        hostHandler.onCustomEvent(host.activity, event, params) { answer ->
            host.activity.runOnUiThread {
                if (pending.remove(key)) handler.invoke(event, callbackId, answer)
            }
        }
    }

    private fun hostHandler(className: String?): ICustomEventHandler? {
        if (className.isNullOrEmpty()) return null
        return handlers.getOrPut(className) {
            try {
                Class.forName(className).newInstance() as ICustomEventHandler
            } catch (e: Exception) {
                FLog.e("EventHelper", "no custom event handler $className", e)
                null
            }
        }
    }
}
