/*
 * Observer of applet lifecycle events, each callback keyed by appId; only onOpenFailure also
 * receives an error message.
 */
package com.syvonix.lib.applet.sdk.api

interface IAppletLifecycleObserver {
    fun onActive(appId: String)
    fun onInActive(appId: String)
    fun onInitCompletion(appId: String)
    fun onOpen(appId: String)

    fun onOpenFailure(appId: String, errorMsg: String)

    fun onClose(appId: String)
    fun onDestroy(appId: String)
}
