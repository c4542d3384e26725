/*
 * Declares what a host needs from the object that runs one applet: setters for loading, crypt and
 * failure state, a readiness check, event delivery to the service, pages and web views, update and
 * release, and forwarding of activity lifecycle and intent callbacks. It extends IJSWebBridge, so
 * every implementation also serves as the JS bridge. AppletLoadEntry reads appletCache and
 * loadController through this interface, and it resets state by calling setFlags and then
 * setCrypt.
 */
package com.syvonix.lib.applet.main.loader

import android.content.Intent

import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.appinfo.PackageDownloader
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.IJSWebBridge
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.load.LoadController
import com.syvonix.lib.applet.service.ServiceEngineView

interface AppletController : IJSWebBridge {
    fun setFlagForKey(key: String, flag: Boolean)
    val appletCache: PackageDownloader

    fun setFlags(isCrypt: Boolean, isLoading: Boolean)
    fun setApplet(applet: FinApplet)
    fun showFailure(isLoading: Boolean, code: Int, errorMsg: String, debugMsg: String)
    fun isReady(): Boolean
    fun setFailure(loading: Boolean, code: Int, e: String, debugMsg: String)
    fun setLoading(isLoading: Boolean)
    /** The info the running applet continues with after a new start's [info] (checked and merged). */
    fun checkAppInfo(info: FinAppInfo): FinAppInfo
    fun getEventCallback(): AppletEventCallback

    /**
     * When both arguments are Strings, Kotlin picks this overload; a call that passes only
     * eventType resolves to the overload below, which has defaults.
     */
    fun notifyEvent(eventType: String, params: String)

    /** Records a launch stage event at [timestamp]; [immediate] sends it at once rather than batched. */
    fun notifyEvent(eventType: String, timestamp: Long = System.currentTimeMillis(), immediate: Boolean = true)

    fun onLaunchCalled()
    fun sendToPage(event: String?, params: String?, viewIds: IntArray?)
    fun sendToWeb(event: String?, params: String?, viewIds: IntArray?)
    fun applyUpdate()

    fun release()

    val loadController: LoadController
    fun setCrypt(isCrypt: Boolean)
    fun setMessage(isCrypt: Boolean, message: String)
    fun isDebugMode(): Boolean
    fun getApiManager(): ApiManager
    val isRunning: Boolean
    /**
     * Only eventType is required; the others default to no params, the current time, no broadcast
     * and no extras.
     */
    fun onFinAppletEvent(
            eventType: String,
            params: String? = null,
            timestamp: Long = System.currentTimeMillis(),
            broadcast: Boolean = false,
            extras: Map<String, Any?>? = null
    )
    fun getService(): ServiceEngineView

    // for activity lifecycle callbacks
    fun onCreate()
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
    fun onNewIntent(intent: Intent?)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?)
    /**
     * notInitialized defaults to null, so callers may leave out any fallback.
     */
    fun runIfInitialized(block: (AppletController) -> Unit, notInitialized: (() -> Unit)? = null)
}
