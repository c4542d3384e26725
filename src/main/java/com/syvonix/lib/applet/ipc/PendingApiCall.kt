package com.syvonix.lib.applet.ipc

/**
 * A call to the main process made before the applet process was bound to [FinAppAIDLService];
 * replayed once the service connects.
 */
class PendingApiCall(val apiName: String, val api: IAppAidlServer.() -> Any?) {
    override fun toString(): String = "PendingApiCall($apiName)"
}
