package com.syvonix.lib.applet.main.loader

import android.content.Intent
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.appinfo.AppSyncManager
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.framework.FrameworkStorage
import com.syvonix.lib.applet.appinfo.PackageDownloader
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.load.LoadController
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.HostView
import com.syvonix.lib.applet.service.ServiceEngineView
import org.json.JSONObject

/**
 * The runtime of the applet in one host: its service engine ([ServiceEngineView]), the load
 * controller, the dispatch of service events to the pages and of page calls to the APIs, and the
 * launch events sent to the main process.
 */
class AppletControllerImpl(private val host: Host) : AppletController {

    override val loadController: LoadController by lazy { LoadController(host, this) }

    override val appletCache: PackageDownloader
        get() = loadController.appletCache

    @get:JvmName("lazyApiManager")
    private val apiManager: ApiManager by lazy { ApiManager(host) }

    @get:JvmName("lazyService")
    private val service: ServiceEngineView by lazy {
        ServiceEngineView(host).also { host.hostView.addView(it, 0, FrameLayout.LayoutParams(0, 0)) }
    }

    private val flags = HashMap<String, Boolean>()

    @Volatile
    private var crypt = false

    private var message: String? = null

    private var applet: FinApplet? = null

    /** The applet whose files are being synced, taken as [applet] once the service engine starts. */
    @Volatile
    private var pendingApplet: FinApplet? = null

    /** The service called the applet's onLaunch. */
    @Volatile
    private var launchCalled = false

    /** Launch events recorded but not yet sent: name to time. */
    private val pendingEvents = mutableListOf<Pair<String, Long>>()

    private val waitingForInit = mutableListOf<Pair<(AppletController) -> Unit, (() -> Unit)?>>()

    private val eventCallback = object : AppletEventCallback {
        override fun onEvent(eventName: String, sync: Boolean, params: Map<String, Any>?) {
            FLog.d(TAG, "onEvent $eventName $params")
            notifyEvent(eventName, immediate = sync)
        }
    }

    override val isRunning: Boolean
        get() = launchCalled

    override fun setFlagForKey(key: String, flag: Boolean) {
        flags[key] = flag
    }

    override fun setFlags(isCrypt: Boolean, isLoading: Boolean) {
        setCrypt(isCrypt)
        setLoading(isLoading)
    }

    /** The applet's files are in place: it runs in the service engine. */
    override fun setApplet(applet: FinApplet) {
        this.pendingApplet = applet
        // The applet's folder is brought up to date, the framework's files put beside its own.
        AppSyncManager().syncApp(host, object : FinSimpleCallback<Any>() {
            override fun onError(code: Int, error: String?) = showFailure(false, code, error.orEmpty(), error.orEmpty())

            // The copy runs off the UI thread, where syncApp answers.
            override fun onSuccess(result: Any?) {
                runAsync {
                    val info = host.finAppInfo
                    FrameworkStorage.frameworkDir(host.activity, info.finStoreConfig.storeName, info.frameworkVersion)
                        .copyRecursively(host.finContext.packageManager.getRootDir(), overwrite = true)
                    startService()
                }
            }
        })
    }

    private fun startService() {
        host.activity.runOnUiThread {
            service.cleanUpEngine()
            service.jsEngine.start()
            applet = pendingApplet
            val waiting = synchronized(waitingForInit) { waitingForInit.toList().also { waitingForInit.clear() } }
            waiting.forEach { it.first(this) }
        }
    }

    /** The failure page with [code] and [errorMsg]. */
    override fun showFailure(isLoading: Boolean, code: Int, errorMsg: String, debugMsg: String) {
        setLoading(isLoading)
        loadController.showError(Error(code, errorMsg, debugMsg), false)
    }

    override fun isReady(): Boolean = loadController.isReady

    /** The failure as a dialog that closes the applet. */
    override fun setFailure(loading: Boolean, code: Int, e: String, debugMsg: String) {
        setLoading(loading)
        loadController.showError(Error(code, e, debugMsg), true)
    }

    override fun setLoading(isLoading: Boolean) {
        loadController.loading = isLoading
    }

    /**
     * A new start of the running applet keeps what the running one loaded and takes the new
     * start's page, data and times; another applet is taken as it is.
     */
    override fun checkAppInfo(info: FinAppInfo): FinAppInfo {
        val current = host.finAppInfo
        if (current.appId != info.appId || current.appType != info.appType || info.isForceUpdate) {
            return info
        }
        current.startParams = info.startParams
        current.extraData = info.extraData
        current.startTime = info.startTime
        current.launchTime = info.launchTime
        current.from = info.from
        return current
    }

    override fun getEventCallback(): AppletEventCallback = eventCallback

    /** An event to the service. */
    override fun notifyEvent(eventType: String, params: String) {
        sendToServiceJSBridge(eventType, params)
    }

    /** A launch stage event (recorded as a custom event {"event": name}), kept until the next immediate one sends all of them to the main process. */
    override fun notifyEvent(eventType: String, timestamp: Long, immediate: Boolean) {
        val events = synchronized(pendingEvents) {
            pendingEvents.add(eventType to timestamp)
            if (!immediate) {
                return
            }
            pendingEvents.toList().also { pendingEvents.clear() }
        }
        val info = host.finAppInfo
        host.invokeAidlServerApi("saveEvent") {
            events.forEach { (name, time) ->
                saveEvent(
                    info.appId.nullToEmpty(), info.appVersion.nullToEmpty(), info.sequence, info.isGrayVersion,
                    info.frameworkVersion.nullToEmpty(), info.groupId.nullToEmpty(),
                    info.finStoreConfig.apiServer, time, JSONObject().put("event", name).toString(), info.from
                )
            }
            null
        }
    }

    override fun onLaunchCalled() {
        launchCalled = true
        notifyEvent("launch_called")
    }

    override fun sendToPage(event: String?, params: String?, viewIds: IntArray?) {
        sendToPageJSBridge(event, params, viewIds)
    }

    override fun sendToWeb(event: String?, params: String?, viewIds: IntArray?) {
        sendToWebJSBridge(event, params, viewIds)
    }

    override fun applyUpdate() {
        loadController.applyUpdate()
    }

    /** The host is closed: the applet's service engine, if it runs, is paused. */
    override fun release() {
        if (applet != null) service.pauseWebViewEngine()
    }

    override fun setCrypt(isCrypt: Boolean) {
        crypt = isCrypt
    }

    override fun setMessage(isCrypt: Boolean, message: String) {
        setCrypt(isCrypt)
        this.message = message
    }

    override fun isDebugMode(): Boolean = host.finAppConfig.isDebugMode

    override fun getApiManager(): ApiManager = apiManager

    /** A runtime event to the service, with [params] as its data. */
    override fun onFinAppletEvent(
        eventType: String,
        params: String?,
        timestamp: Long,
        broadcast: Boolean,
        extras: Map<String, Any?>?
    ) {
        notifyEvent(eventType, timestamp, immediate = broadcast)
        sendToServiceJSBridge(eventType, params ?: "{}")
    }

    override fun getService(): ServiceEngineView = service

    /** A web-view call of a page, answered through [callback]: ok answers succeed, others fail. */
    override fun invokeWebCallback(event: String?, params: String?, callback: ICallback?) {
        apiManager.apisManager.invoke(Event(event, params)) { answer ->
            val result = try {
                JSONObject(answer)
            } catch (e: Exception) {
                JSONObject().put("errMsg", answer)
            }
            if (result.optString("errMsg").endsWith(":ok")) {
                callback?.onSuccess(result)
            } else {
                callback?.onFail(result)
            }
        }
    }

    override fun sendToWebJSBridge(
        event: String?,
        params: String?,
        webViewIds: IntArray?,
        javascriptCallback: ValueCallback<String>?
    ) {
        sendToPageJSBridge(event, params, webViewIds, javascriptCallback)
    }

    /**
     * To the page WebViews of [webViewIds], or the current page's when none are named (the
     * service's "[]" comes as the one id 0, which no WebView has). A component host has no page
     * stack: its one page is its page container.
     */
    override fun sendToPageJSBridge(
        event: String?,
        params: String?,
        webViewIds: IntArray?,
        javascriptCallback: ValueCallback<String>?
    ) {
        val stack = host.pageStack
        val ids = webViewIds?.filter { it != 0 }.orEmpty()
        val pages: List<HostView> = when {
            stack == null -> listOfNotNull((host as? ComponentHost)?.pageContainer)
                .filter { ids.isEmpty() || it.pageCore.pageWebView.viewId in ids }
            ids.isEmpty() -> listOfNotNull(stack.currentPage)
            else -> ids.mapNotNull { stack.findPageView(it) }
        }
        pages.forEach { it.pageCore.notifyWebView(it.pageCore.pageWebView, event.nullToEmpty(), params.nullToEmpty(), javascriptCallback) }
    }

    override fun onPause2() {
        service.jsEngine.pause()
    }

    override fun onResume2() {
        service.jsEngine.resume()
    }

    override fun onForeground() {
        sendToServiceJSBridge("onAppEnterForeground", "{}")
    }

    override fun onBackground() {
        sendToServiceJSBridge("onAppEnterBackground", "{}")
    }

    override fun sendToServiceJSBridge(
        event: String?,
        params: String?,
        viewId: Int?,
        valueCallback: ValueCallback<String>?
    ) {
        if (applet == null) {
            FLog.d(TAG, "service not started, $event dropped")
            return
        }
        service.sendToServiceJSBridge(event, params, viewId, valueCallback)
    }

    /** The host is created: the load begins. */
    override fun onCreate() {
        loadController.start()
    }

    override fun onStart() {
        apiManager.apisManager.onStart()
        if (applet != null) onForeground()
    }

    override fun onResume() {
        apiManager.apisManager.onResume()
        if (applet != null) onResume2()
    }

    override fun onPause() {
        apiManager.apisManager.onPause()
        if (applet != null) onPause2()
    }

    override fun onStop() {
        apiManager.apisManager.onStop()
        if (applet != null) onBackground()
    }

    override fun onDestroy() {
        apiManager.apisManager.onDestroy()
        if (applet != null) {
            service.jsEngine.destroy()
        }
    }

    /** A new start of this screen: the hot start. */
    override fun onNewIntent(intent: Intent?) {
        intent?.let { apiManager.apisManager.onNewIntent(it) }
        if (applet != null) {
            loadController.hotStart()
        }
    }

    /** The page APIs waiting for a result get it. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        apiManager.apisManager.onActivityResult(requestCode, resultCode, data, callback)
    }

    override fun runIfInitialized(block: (AppletController) -> Unit, notInitialized: (() -> Unit)?) {
        if (applet != null) {
            block(this)
            return
        }
        notInitialized?.invoke()
        synchronized(waitingForInit) { waitingForInit.add(block to notInitialized) }
    }

    companion object {
        private const val TAG = "AppletController"
    }
}
