/*
 * Exposes four JavascriptInterface entry points that forward WebView calls to an IJSBridge, mostly
 * by posting onto the main looper. Synchronous invokes are tried first, and an empty result
 * becomes an asynchronous invokeCallback. For game hosts, innerAudio callbacks go instead to a
 * lazily started HandlerThread. The host's onDestroy stops that thread and marks the instance
 * released, so no new thread starts afterwards.
 */
package com.syvonix.lib.applet.jsbridge

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONException

/**
 * 供 WebView 调用的 JavaScript 接口，将调用转发给 IJSBridge
 */
class JsBridgeInterface(host: Host?, private val jsBridge: IJSBridge) {
    /**
     * JavascriptInterface methods are called on a WebView background thread, so bridge work is
     * posted here to run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read once at construction; a null host counts as not a game.
     */
    private val isGame: Boolean = host?.finAppInfo?.isGame() == true
    private var jsThread: HandlerThread? = null
    private var jsHandler: Handler? = null
    /**
     * Set only by quitThread and never cleared, so startThread stays a no-op after destroy.
     */
    private var released = false

    /**
     * Without a host there is no observer, and a started thread is never quit.
     */
    init {
        host?.lifecycleRegistry?.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                quitThread()
            }
        })
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun invokeHandler(event: String?, params: String?, callbackId: Int): String? {
        if (isLoggable(event)) {
            FLog.d(jsBridge.getBridgeTag(), "invoke event:$event params:$params callbackId:$callbackId")
        }

        // A non-empty sync result is returned straight to JavaScript; a null or empty result
        // schedules invokeCallback and that null or empty value is still returned.
        val response = jsBridge.handleSync(event, params)
        if (response.isNullOrEmpty()) {
            // After release, startThread does nothing, jsHandler stays null and this callback is
            // dropped without error.
            if (isGame && event == "innerAudio") {
                startThread()
                jsHandler?.post {
                    jsBridge.invokeCallback(event, params, callbackId.toString())
                }
            } else {
                mainHandler.post {
                    jsBridge.invokeCallback(event, params, callbackId.toString())
                }
            }
        }

        return response
    }

    @JavascriptInterface
    fun publishHandler(event: String?, params: String?, viewIds: String?) {
        if (isLoggable(event)) {
            FLog.d(jsBridge.getBridgeTag(), "publish event:$event viewIds:$viewIds")
        }

        // viewIds passes through as the raw string from JavaScript for notifyService to interpret.
        mainHandler.post {
            jsBridge.notifyService(event, params, viewIds)
        }
    }

    @JavascriptInterface
    fun webInvokeHandler(event: String?, params: String?, callbackId: Int) {
        if (isLoggable(event)) {
            FLog.d(jsBridge.getBridgeTag(), "webInvoke event:$event params:$params callbackId:$callbackId")
        }

        // Web invokes skip handleSync and always go asynchronous, with the numeric callbackId
        // turned into a string.
        mainHandler.post {
            jsBridge.handleAsync(event, params, callbackId.toString())
        }
    }

    @JavascriptInterface
    fun webPublishHandler(event: String?, params: String?, viewIds: String?) {
        if (isLoggable(event)) {
            FLog.d(jsBridge.getBridgeTag(), "webPublish event:$event viewIds:$viewIds")
        }

        mainHandler.post {
            jsBridge.notifyWeb(event, params, viewIds)
        }
    }

    /**
     * JS Thread methods
     */

    private fun startThread() {
        // The thread is created once and reused by later innerAudio calls.
        if (released.not()) {
            if (jsThread == null) {
                val thread = HandlerThread("JSInterface-HandlerThread")
                thread.start()
                val handler = Handler(thread.looper)
                jsHandler = handler
                jsThread = thread
            }
        }
    }

    private fun quitThread() {
        // released is set before quitting so no later call can recreate the thread; quitSafely
        // lets messages already due run before the looper stops.
        released = true
        jsThread?.quitSafely()
        jsThread = null
        jsHandler = null
    }

    /**
     * 以下事件不打印日志
     */
    private fun isLoggable(event: String?): Boolean {
        // A null event is logged; only the listed high-frequency events are suppressed.
        return event?.let {
            when (it) {
                "updateTraceEvents",
                "custom_event_vdSync",
                "addPerformance",
                "custom_event_consoleForwardLogs",
                "reportApmMonitor",
                "custom_event_vdSyncBatch"
                -> false
                else -> true
            }
        } ?: true
    }
}
