package com.syvonix.lib.applet.sdk.event.handler

import android.app.Activity

/**
 * The host's handler of the events the applet leaves to the host (the WebRTC views, the map in
 * use, ...), named by FinAppConfig.customEventHandlerClass (a no-argument constructor). It answers
 * each event through [answer], at once or later, with what the event asks for (null: none).
 */
interface ICustomEventHandler {

    fun onCustomEvent(activity: Activity, event: String, params: String?, answer: (Any?) -> Unit)
}
