/*
 * Receives named events with a sync flag and optional parameters.
 */
package com.syvonix.lib.applet.main.event

interface AppletEventCallback {

    fun onEvent(eventName: String, sync: Boolean, params: Map<String, Any>? = null)

}
