package com.syvonix.lib.applet.main.host

import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.backgroundfetch.BackgroundFetchInitializer
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.IAppAidlServer
import com.syvonix.lib.applet.ipc.IpcCall
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.PageStack
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.event.FinAppletApiEvent
import com.syvonix.lib.applet.main.event.IBusyCheck
import com.syvonix.lib.applet.main.loader.AppletController
import com.syvonix.lib.applet.main.loader.AppletControllerImpl
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.PageEventInfo
import android.graphics.Bitmap
import android.webkit.ValueCallback
import org.json.JSONObject
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.common.gSon

/**
 * The applet runtime's host between [HostBase] (main-process link, lifecycle) and the screen
 * ([AppHost]) or View ([ComponentHost]) it runs in: the view tree the applet is shown in and the
 * loading page.
 */
abstract class Host(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    isSingleTask: Boolean,
    isSingleProcess: Boolean,
    extensionApiWhiteList: List<String>?,
    error: Error?
) : HostBase(activity, finAppInfo, isSingleTask, isSingleProcess, extensionApiWhiteList, error) {

    /**
     * The applet [info] was found or downloaded: the host takes it, its web views are set up for it
     * and its pre-fetch URL, if any, is fetched once per launch (a launch may open the applet more
     * than once; a reload starts a new launch through [resetState]).
     */
    fun start(info: FinAppInfo) {
        finAppInfo = info
        finContext.setup(isSingleProcess())
        if (!preFetched) BackgroundFetchInitializer().executePreFetch(this)
        preFetched = true
    }

    /** This launch's pre-fetch has been sent. */
    private var preFetched = false

    /** The running applet was opened again (a hot start), not started afresh. */
    @Volatile
    private var hotStart = false

    fun notifyHotStart(hotStart: Boolean) {
        this.hotStart = hotStart
    }

    fun isHotStart(): Boolean = hotStart

    /** Before the applet is loaded again: a cold start, with the loading page back in front. */
    fun resetState() {
        hotStart = false
        preFetched = false
        activity.runOnUiThread {
            if (loadingView.parent == null) {
                hostView.addView(loadingView, FrameLayout.LayoutParams(-1, -1))
            }
        }
    }

    /** The first page is shown: the launch state. */
    fun transitionToSuccessState() {
        appletController.loadController.transitionToSuccessState()
    }

    /**
     * The store is asked whether the cached applet has a newer version; at once when [now], else
     * once the applet runs in the service.
     */
    fun syncAppletInfo(now: Boolean) {
        val check: (AppletController) -> Unit = { controller ->
            controller.appletCache.findCachedApplet(appId, finAppInfo.appType)?.let {
                controller.loadController.onAppletLoaded(it, controller.getEventCallback())
            }
        }
        if (now) check(appletController) else appletController.runIfInitialized(check)
    }

    /** A page failed to load: logged, and recorded as a load event of the applet. */
    fun onPageError(path: String?) {
        FLog.e(TAG, "page error: $path")
        appletController.loadController.reportLoadStatus("page_error", true)
    }

    /** The state of the applet's service engine: whether it was resumed and its serviceReady came. */
    class ServiceState {
        var isEngineResumed = false
            private set
        var isServiceReady = false
            private set

        fun onEngineResumed() {
            isEngineResumed = true
        }

        fun onServiceReady() {
            isServiceReady = true
        }
    }

    val serviceState = ServiceState()

    /** The service layer sent its serviceReady event. */
    fun notifyServiceReady() {
        FLog.d(TAG, "service ready for $appId")
        serviceState.onServiceReady()
    }

    /**
     * Takes the service events meant for the standalone vConsole (named "custom_event_vconsole...")
     * and writes them to the log; any other event is left to the caller.
     */
    class VConsoleEventHandler {
        fun handle(event: String?, params: String?, viewId: String?): Boolean {
            if (event == null || !event.startsWith("custom_event_vconsole", ignoreCase = true)) {
                return false
            }
            FLog.d("VConsole", "$event $params")
            return true
        }
    }

    @get:JvmName("lazyVConsoleEventHandler")
    private val vConsoleEventHandler by lazy { VConsoleEventHandler() }

    fun getVConsoleEventHandler(): VConsoleEventHandler = vConsoleEventHandler

    /** The root of a host's views; finds its host from a View tree (ComponentHolder). */
    class HostContainer(context: Context, val host: Host) : FrameLayout(context) {
        init {
            id = R.id.hostContainer
        }
    }

    override val finAppConfig: FinAppConfig
        get() = FinAppEnv.finAppConfig

    val finStoreConfig: FinStoreConfig
        get() = finAppInfo.finStoreConfig

    /** The applet's runtime: loading, the service, the bridge and the launch state machine. */
    val appletController: AppletController by lazy { AppletControllerImpl(this) }

    /** The applet's run record: package manager, web views, domain checks, launch times. */
    val finContext: FinContext by lazy { FinContext(this) }

    fun getRuntime(): FinContext = finContext

    fun appletRuntime(): FinContext = finContext

    /** The app.json config of the applet; read by initConfig once the package is there. */
    override val appConfig: AppConfig by lazy {
        AppConfig(appId, finStoreConfig.storeName, finAppInfo.frameworkVersion.orEmpty(), finStoreConfig.apiServer)
    }

    override fun getAppConfigOrNull(): AppConfig? = appConfig.takeIf { it.isInitialized }

    /**
     * The applet's packages are in the service: its app.json is read; the page to open first (the
     * start page, else the config's root page).
     */
    fun firstPagePath(): String {
        appConfig.frameworkVersion = finAppInfo.frameworkVersion.orEmpty()
        val source = appConfig.getMiniAppSourcePendingFile(activity, "app.json")
        if (!appConfig.isInitialized && source.isFile) appConfig.initConfig(activity, this, source.readText())
        return finAppInfo.startParams?.pageURL?.takeIf { it.isNotBlank() } ?: appConfig.rootPath
    }

    /** The pages of the applet screen; a component host has none. */
    open val pageStack: PageStack? get() = null

    val appletUpdateHandler: AppletUpdateHandler by lazy { AppletUpdateHandler() }

    /** Hands an applet found in the cache to the running controller, which then loads it. */
    inner class AppletUpdateHandler {
        fun onAppletLoaded(applet: FinApplet, eventCallback: AppletEventCallback) {
            appletController.setApplet(applet)
            appletController.loadController.startLoad(applet, eventCallback)
        }
    }

    @get:JvmName("hostViewValue")
    val hostView: ViewGroup by lazy { HostContainer(activity, this) }

    /** Where the applet's pages, title bar and web views go. */
    val contentLayout: FrameLayout by lazy {
        FrameLayout(activity).also { hostView.addView(it, FrameLayout.LayoutParams(-1, -1)) }
    }

    /** The loading page: the host app's class from the UI config, else the SDK's own. */
    val loadingView: FinAppletDefaultLoadingPage by lazy {
        val cls = finAppConfig.uiConfig?.loadingLayoutClass
        val page = if (cls != null && FinAppletDefaultLoadingPage::class.java.isAssignableFrom(cls)) {
            cls.getConstructor(Context::class.java).newInstance(activity) as FinAppletDefaultLoadingPage
        } else {
            FinAppletDefaultLoadingPage(activity)
        }
        page.also { hostView.addView(it, FrameLayout.LayoutParams(-1, -1)) }
    }

    fun getHostView(): ViewGroup = hostView

    override fun start() {
        super.start()
        finContext.init()
        loadingView // the loading page shows until the first page does
        appletController.onCreate()
    }

    /** A component host is in place (launched, or put in place of another): it starts and its applet runs. */
    fun onReady() {
        start()
        appletController.onStart()
        appletController.onResume()
    }

    /** The host's view leaves the screen: the applet's service engine is paused. */
    fun hideAppService() {
        appletController.getService().pauseWebViewEngine()
    }

    /** The run record changed (open time, background tasks). */
    fun onRuntimeStateChanged() {
        FLog.d(TAG, "runtime of $appId: open ${finContext.appOpenTime}, background ${finContext.isRunningBackgroundTasks}")
    }

    fun isAppletReady(): Boolean = appletController.isReady()

    fun hideLoadingPage() {
        activity.runOnUiThread { hostView.removeView(loadingView) }
    }

    /** Opens the applet again from the start, at the page it was opened with. */
    fun reloadApplet() {
        val startParams = finAppInfo.startParams
        restartApplet(null, startParams?.pageURL, startParams?.launchParams)
    }

    /** The page's path and url for event reports; null when no page is shown. */
    open fun getPageEventInfo(): PageEventInfo? {
        val pageCore = pageStack?.getTopPage()?.pageCore ?: return null
        return PageEventInfo(pageCore.path, pageCore.pageWebView.getUrl() ?: pageCore.pageWebView.viewId.toString())
    }

    /**
     * A navigation event of the host (reLaunch, ...) goes to the service unless [event]'s check
     * says the applet is busy; [callback] is told whether it was sent.
     */
    fun sendApiEvent(event: FinAppletApiEvent, callback: (Boolean) -> Unit) {
        if (event.busyCheck.check(event) == IBusyCheck.State.WAIT_FOR_SIGNAL) {
            callback(false)
            return
        }
        val params = JSONObject().put("url", event.path).put("isTab", event.isTab).put("force", event.isForce)
        sendToServiceJSBridge(event.name, params.toString())
        callback(true)
    }

    /** Lets go of the applet's runtime as the host is closed. */
    fun releaseResources() {
        appletController.release()
    }

    fun release() {
        releaseResources()
        setClosed(true)
    }

    override fun onBinderDied() {
        FLog.w(TAG, "main process link lost for $appId")
    }

    override fun onServiceReady() {
        FLog.d(TAG, "main process link ready for $appId")
    }

    /** Nothing asks the host for app data yet: the request is logged and refused. */
    override fun requestAppData(type: String, callback: FinSimpleCallback<String>) {
        FLog.w(TAG, "requestAppData $type: no source")
        callback.onError(-1, "requestAppData $type")
    }

    override fun sendServiceEvent(event: String, params: String) {
        sendToServiceJSBridge(event, params)
    }

    override fun sendToServiceJSBridge(event: String, params: String, viewId: Int?, valueCallback: ValueCallback<String>?) {
        appletController.sendToServiceJSBridge(event, params, viewId, valueCallback)
    }

    /** The service's global state as JSON, for the main process. */
    override fun evaluateServiceJavascript(value: ValueCallback<String>) {
        appletController.getService().executeJavaScript("javascript:JSON.stringify(Object.keys(this))", value)
    }

    override fun dispatchWebEvent(event: String, params: String) {
        appletController.sendToWebJSBridge(event, params)
    }

    override fun sendToWebJSBridge(event: String, params: String, viewId: Int, valueCallback: ValueCallback<String>?) {
        appletController.sendToWebJSBridge(event, params, intArrayOf(viewId), valueCallback)
    }

    /** The shown page's html, for the main process. */
    override fun evaluateJavascript(value: ValueCallback<String>) {
        val webView = pageStack?.getTopPage()?.pageCore?.pageWebView
        if (webView == null) {
            value.onReceiveValue(null)
            return
        }
        webView.executeJavaScript("javascript:document.documentElement.outerHTML", value)
    }

    override fun closeApplet(force: Boolean) {
        releaseResources()
    }

    /** A call of the main process's record of an applet: that applet is closed. */
    override fun dispatchIpcCall(call: IpcCall) {
        call.callback.closeApplet()
    }

    override fun dispatchIpcCallWithResult(call: IpcCall, fallback: () -> Unit) {
        if (call.callback.asBinder().isBinderAlive) dispatchIpcCall(call) else fallback()
    }

    override fun capturePicture(snapShotWholePage: Boolean, onGet: (Bitmap?) -> Unit) {
        onGet(pageStack?.getTopPage()?.captureBitmap(snapShotWholePage))
    }

    override fun invokeCallback(call: FinCallback<Any>) {
        activity.runOnUiThread { call.onSuccess(this) }
    }

    override fun moveTaskToFront() {
    }

    override fun onStart() {
        appletController.onStart()
    }

    override fun onResume() {
        appletController.onResume()
    }

    override fun onPause() {
        appletController.onPause()
    }

    override fun onStop() {
        appletController.onStop()
    }

    override fun onDestroy() {
        appletController.onDestroy()
        super.onDestroy()
    }

    fun getRootLayout(): ViewGroup = hostView

    abstract fun restartApplet(newSessionId: String?, pagePath: String?, query: String?)

    /** The same call as [invokeAidlServerApi], under the name the event reporter uses. */
    fun callApi(apiName: String, api: IAppAidlServer.() -> Any?) = invokeAidlServerApi(apiName, api)

    /**
     * The applet info to restart with: [json] (the info the applet was opened with) pointed at
     * [pagePath] and [query]; null if [json] can't be read.
     */
    fun buildFinAppInfo(json: String?, pagePath: String?, query: String?): FinAppInfo? {
        val info = try {
            gSon.fromJson(json, FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return null
        val startParams = info.startParams?.deepCopy() ?: FinAppInfo.StartParams(null, null, null, null)
        startParams.pageURL = pagePath
        startParams.launchParams = query
        info.startParams = startParams
        return info
    }

    fun buildRestartInfo(json: String?, pagePath: String?, query: String?): FinAppInfo? =
        buildFinAppInfo(json, pagePath, query)

    /** True when the host handled Back itself. */
    open fun onBackPressed(): Boolean = false

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        appletController.onActivityResult(requestCode, resultCode, data, null)
    }

    /** The host's native view classes by tag ("live-player", "live-pusher", "camera"). */
    val componentMap: Map<String, String>?
        get() = finAppConfig.customComponents

    /** The service's JS engine (a WebView or a J2V8 runtime). */
    val jsEngine: com.syvonix.lib.applet.service.IJSEngine
        get() = appletController.getService().jsEngine

    /** The ID-card / number keypad typing into the native inputs, laid over the screen on first use. */
    private val idKeyboard: com.syvonix.lib.applet.page.components.keyboard.IDKeyboard by lazy {
        com.syvonix.lib.applet.page.components.keyboard.IDKeyboard(activity).also {
            it.visibility = android.view.View.GONE
            hostView.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    fun nativeKeyboard(): com.syvonix.lib.applet.page.components.keyboard.IDKeyboard = idKeyboard

    companion object {
        private const val TAG = "Host"
    }

    @get:JvmName("lazyVConsoleManager")
    private val vConsoleManager by lazy { com.syvonix.lib.applet.page.view.vconsole.VConsoleManager(this) }

    /** The debug console of the applet's pages (initVConsole). */
    fun getVConsoleManager(): com.syvonix.lib.applet.page.view.vconsole.VConsoleManager = vConsoleManager

    /** Told the orientation the shown page asks for, by the screen's orientation policy. */
    interface OrientationListener {
        fun onPageOrientationChanged(orientation: String?, appPage: com.syvonix.lib.applet.page.AppPage)
    }
}
