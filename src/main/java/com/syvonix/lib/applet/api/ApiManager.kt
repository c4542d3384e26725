package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event

/**
 * The service-level API dispatch: the calls of the service JS engine reach the registered API
 * classes, and each answer goes back through the engine's bridge as
 * ServiceJSBridge.invokeCallbackHandler(callbackId, answer).
 */
class ApiManager(val host: Host) {

    val apisManager: ApisManager = ApisManager(host.activity, host.appId)

    init {
        apisManager.registerApi(com.syvonix.lib.applet.api.media.ImageModule(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.ImageInfoApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.MediaModule(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.AudioModule(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.InnerAudioApi(host))
    }

    /**
     * The answer of a synchronous call, returned to JS as it is; null sends the call the
     * asynchronous way.
     */
    fun handleSyncEvent(event: Event): String? {
        return apisManager.invokeSync(event)
    }

    fun handleEvent(event: Event, bridge: IJSBridge) {
        apisManager.invoke(event) { answer ->
            bridge.notifyPage(event.callbackId, answer)
        }
    }
}
