package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event

/**
 * The page-level API dispatch: the calls a page WebView makes (native views, canvas, covers) reach
 * the API classes that act on the page, and each answer goes back to that page through answer
 * (the page's FinChatJSBridge.invokeCallbackHandler).
 */
class WebApisManager(val host: Host) : ApisManager(host.activity, host.appId) {

    init {
        registerApi(com.syvonix.lib.applet.picker.PickerApi(host))
        registerApi(com.syvonix.lib.applet.input.TextEditorApi(host))
        registerApi(com.syvonix.lib.applet.keyboardaccessory.KeyboardAccessoryPageApi(host))
        registerApi(com.syvonix.lib.applet.api.canvas.CanvasApi(host))
        registerApi(com.syvonix.lib.applet.cover.CoverApi(host))
    }

    fun handleSyncEvent(event: Event): String? = invokeSync(event)

    fun handleEvent(event: Event, answer: (String) -> Unit) = invoke(event, answer)
}
