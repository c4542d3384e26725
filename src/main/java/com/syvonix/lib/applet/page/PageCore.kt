/*
 * A FrameLayout that holds one applet page's web view and adds overlay layers (error, toast,
 * video, native, editor views) only when first used. Loading has two steps, and either can finish
 * first. QueryPackagesBlock asks PackageManager for the page's packages on a background task. On
 * the UI thread the packages are injected into the service, which sets packagesReady, and the
 * service's script callback sets scriptLoaded. The page HTML loads once, and only when both flags
 * are set. PageBridge routes the page script's calls to WebRTC, camera, page listener or web API
 * handlers, and every answer comes back through invokeCallback.
 */
package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.jsbridge.AbstractJSBridge
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.ext.WeakHolder
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.ext.getPagePath
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.packages.PackageManager
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.ServiceEngineView
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.utils.orientation.RulerPopup
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import kotlin.jvm.internal.Ref

/**
 * One page of the applet: its page WebView (the framework's page frame with the page file of the
 * unpacked applet), the JS bridge the page script calls ("JSBridge"), and the page's share of the
 * package scripts, injected into the service before the page is shown. Answers and events go to
 * the page through FinChatJSBridge; page events go on to the service with the page's view id.
 */
@SuppressLint("ViewConstructor")
class PageCore(
    val activity: FragmentActivity,
    val host: Host,
    private val appService: ServiceEngineView,
    private val webApisManager: WebApisManager,
    val hostView: HostView,
    val path: String,
    var openType: String,
    private val pageListener: PageListener?,
    preparedWebView: IWebView?
) : FrameLayout(activity) {

    /**
     * What the page asks of the view around it (its navigation bar, pull-down refresh, ...).
     */
    interface PageListener {
        /**
         * Returning true marks the event handled, and the bridge then answers it with an ok
         * result. A thrown exception is answered as a failure.
         */
        fun onPageEvent(event: String, params: String?): Boolean = false
        /**
         * Called after each successful package query, before the page load is attempted.
         */
        fun onPageStateRefresh(pageCore: PageCore) {}
    }

    /**
     * Uses the prepared web view when one is given, otherwise takes one from the web view manager.
     */
    val pageWebView: PageWebView = PageWebView(
        preparedWebView ?: host.finContext.webViewManager.obtainWebView()
    )

    /**
     * The same view id goes with every event this page sends to the service, so the service can
     * tell which page sent it.
     */
    val pageCoreId: Int
        get() = pageWebView.viewId

    /**
     * Passed to the navigation listeners' onClose in hide(); openType goes to onOpen in show().
     */
    var closeType: String = ""

    var startShowTimestamp: Long = 0L
        private set

    val page: AppPage?
        get() = hostView as? AppPage

    /**
     * Created hidden on first access. Children added later draw above it.
     */
    val htmlWebLayout: FinHTMLWebLayout by lazy {
        FinHTMLWebLayout(host, webApisManager, null, null, null).also {
            it.visibility = View.GONE
            addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Retry resets the load flags and runs the package query again.
     */
    val errorView: PageErrorView by lazy {
        PageErrorView(context).also {
            it.visibility = View.GONE
            it.setOnRetryClickListener { reload() }
            addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * First access adds it to the layout, so even hideLoading from onPageFinished creates it.
     */
    val toastView: PageToastView by lazy {
        PageToastView(context).also {
            addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * The delegate is kept apart so destroy() can check isInitialized without creating the popup.
     * Posting delays show() until the view's queue runs it.
     */
    private val keyboardHeightProviderLazy = lazy {
        RulerPopup(activity).also { post { it.show() } }
    }
    internal val keyboardHeightProvider by keyboardHeightProviderLazy

    /**
     * The id of the input that has the focus, set by the page's keyboard events.
     */
    var currentInputId: Int? = null

    /**
     * The service the page's package scripts are injected into.
     */
    val packageLoader: ServiceEngineView
        get() = appService

    /**
     * Set by ScriptLoadCallback when the service reports the injected scripts; reload() clears it.
     */
    var scriptLoaded: Boolean = false

    private var frameLoaded = false
    /**
     * Guards loadPageIfReady so the HTML is loaded at most once per load cycle.
     */
    private var pageLoaded = false
    private var packagesReady = false
    /**
     * Set first in destroy(); queued package runnables check it and drop their work.
     */
    private var pageDestroyed = false

    private val navigationListeners = mutableListOf<PageNavigationListener>()

    private val pageBridge = PageBridge()

    /**
     * Answers "updateCamera" calls before they reach the page listener.
     */
    private val cameraUpdater by lazy { com.syvonix.lib.applet.camerawidget.CameraUpdater(this) }

    /**
     * The JS interface is added before the first load so the page script can reach the bridge.
     */
    init {
        pageWebView.addJavascriptInterface(JsBridgeInterface(host, pageBridge), WebViewEngine.JS_INTERFACE_NAME)
        pageWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(webView: IWebView, url: String?) {
                FLog.d(TAG, "page loaded: $path ($url)")
                frameLoaded = true
                hideLoading()
            }
        })
        (pageWebView.webView as View).let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        // A prepared web view may still be attached elsewhere; addView throws when the child
        // already has a parent, hence the removal above.
        addView(pageWebView.webView as View, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Kotlin runs initializers in declaration order, so members declared lower down (the
        // second init block, the video and native-view holders) are not yet set when load()
        // starts. load() only passes the query to runAsync.
        load()
    }

    fun getApp(): FinContext = host.finContext

    /**
     * Loads the scripts of the packages the page needs, then the page.
     */
    fun load() {
        // The block ignores its WeakHolder argument and uses the enclosing page directly.
        runAsync(task = QueryPackagesBlock())
    }

    /**
     * frameLoaded is not cleared here; only the flags that loadPageIfReady checks are reset.
     */
    private fun reload() {
        errorView.visibility = View.GONE
        scriptLoaded = false
        packagesReady = false
        pageLoaded = false
        load()
    }

    fun refreshPageState() {
        pageListener?.onPageStateRefresh(this)
    }

    fun finishLoading() {
        packagesReady = true
        loadPageIfReady()
    }

    fun onScriptLoaded() {
        loadPageIfReady()
    }

    /**
     * Example: if packages finish first, packagesReady is true and scriptLoaded false, so it
     * returns. The script callback later calls in with both true and the page loads. If html is
     * null, error 13001 is shown with the page-not-found text.
     */
    private fun loadPageIfReady() {
        if (pageLoaded || !packagesReady || !scriptLoaded) return
        pageLoaded = true
        val html = host.finContext.webViewManager.buildPageHtml(host.finAppInfo, getPagePath(path))
        if (html == null) {
            showPageError(ERROR_PAGE_NOT_FOUND, activity.getString(R.string.fin_applet_page_not_found))
            return
        }
        // html.first is the base URL and html.second is the page markup.
        pageWebView.loadDataWithBaseURL(html.first, html.second, "text/html", "utf-8", null)
    }

    fun showPageError(code: Int, msg: String) {
        // The message is used both as the error's message and as its second text field.
        host.appletController.loadController.showPageError(this, Error(code, msg, msg))
    }

    fun hideLoading() {
        toastView.hide()
    }

    /**
     * Hides the page web view so the error view shown over it is not mixed with page content.
     */
    fun onErrorPageShown() {
        (pageWebView.webView as View).visibility = View.GONE
    }

    fun show() {
        startShowTimestamp = System.currentTimeMillis()
        pageWebView.onResume()
        // Iterates over a copy so a listener can remove itself during the callback without a
        // ConcurrentModificationException.
        navigationListeners.toList().forEach { it.onOpen(openType) }
    }

    fun hide() {
        pageWebView.onPause()
        navigationListeners.toList().forEach { it.onClose(closeType) }
    }

    fun addPageNavigationListener(listener: PageNavigationListener) {
        navigationListeners.add(listener)
    }

    fun removePageNavigationListener(listener: PageNavigationListener) {
        navigationListeners.remove(listener)
    }

    /**
     * An answer to the page's call callbackId.
     */
    fun invokeCallback(callbackId: String?, result: String) {
        // Both values go into the script text as they are. result is JSON, so it becomes an object
        // literal, and a null callbackId becomes null in the script.
        pageWebView.executeJavaScript("javascript:FinChatJSBridge.invokeCallbackHandler($callbackId,$result)")
    }

    /**
     * An event to the page script.
     */
    fun publishEvent(event: String, data: String) {
        notifyWebView(pageWebView, event, data, null)
    }

    fun notifyWebView(webView: IWebView, event: String, data: String, valueCallback: ValueCallback<String>?) {
        // Uses the target web view's own id, which may differ from this page's web view.
        webView.sendToPageJSBridge(event, data, webView.viewId, valueCallback)
    }

    fun destroy() {
        pageDestroyed = true
        // Each layer is released only if it was created, so destroying a page never builds views
        // it did not use.
        if (videoPlayersLazy.isInitialized()) videoPlayers.release()
        if (nativeViewsLazy.isInitialized()) nativeViews.removeAll()
        if (keyboardHeightProviderLazy.isInitialized()) keyboardHeightProvider.dismiss()
        // The interface is removed before the web view is destroyed.
        pageWebView.removeJavascriptInterface(WebViewEngine.JS_INTERFACE_NAME)
        pageWebView.destroy()
    }

    /**
     * The page script's calls: UI calls of this page go to the page listener, the others to the
     * page-level APIs; published events go to the service with this page's view id.
     */
    private inner class PageBridge : AbstractJSBridge() {

        override fun handleSync(event: String?, params: String?): String? {
            return webApisManager.handleSyncEvent(Event(event, params))
        }

        /**
         * Routing order: names containing "WebRTC" go to the WebRTC layer, camera updates go to
         * cameraUpdater, then the page listener, and anything left over goes to webApisManager.
         * Each path answers with the same callbackId.
         */
        override fun invokeCallback(event: String?, params: String?, callbackId: String) {
            if (event != null && event.contains("WebRTC")) {
                webRtcView.sendEvent(event, params, callbackId)
                return
            }
            // The camera component's updates answer themselves; one no camera takes goes on below.
            if (event == "updateCamera" && cameraUpdater.updateCamera(params, callbackId)) return
            // A null event skips the listener and goes straight to the web API handlers.
            if (event != null) {
                val handled = try {
                    pageListener?.onPageEvent(event, params) == true
                } catch (e: Exception) {
                    this@PageCore.invokeCallback(callbackId, apiFailString(event, e.message))
                    return
                }
                if (handled) {
                    this@PageCore.invokeCallback(callbackId, apiOkString(event))
                    return
                }
            }
            webApisManager.handleEvent(Event(event, params, callbackId)) { answer ->
                this@PageCore.invokeCallback(callbackId, answer)
            }
        }

        /**
         * Async calls share the callback routing above.
         */
        override fun handleAsync(event: String?, params: String?, callbackId: String) {
            invokeCallback(event, params, callbackId)
        }

        override fun notifyService(event: String?, params: String?, ids: String?) {
            // The ids argument is ignored. A null event becomes empty, null params become "{}",
            // and this page's view id is always used.
            host.sendToServiceJSBridge(event.orEmpty(), params ?: "{}", pageWebView.viewId)
        }

        override fun notifyWeb(event: String?, params: String?, viewId: String?) {
            // Sends to the service like notifyService and ignores the given viewId.
            host.sendToServiceJSBridge(event.orEmpty(), params ?: "{}", pageWebView.viewId)
        }

        override fun getBridgeTag(): String = TAG
    }

    /**
     * Wraps a play call as a function object that is run later against the page's
     * VideoPlayerContainer.
     */
    class VideoPlayAction(private val videoId: String, private val params: String) : (VideoPlayerContainer) -> Unit {
        override fun invoke(player: VideoPlayerContainer) {
            with(player) {
                play(videoId, params)
            }
        }
    }

    /**
     * Same pattern as the play action, with pause.
     */
    class VideoPauseAction(private val videoId: String, private val params: String) : (VideoPlayerContainer) -> Unit {
        override fun invoke(player: VideoPlayerContainer) {
            with(player) {
                pause(videoId, params)
            }
        }
    }

    /**
     * The position is passed on as the string it was given.
     */
    class VideoSeekAction(private val videoId: String, private val position: String) : (VideoPlayerContainer) -> Unit {
        override fun invoke(player: VideoPlayerContainer) {
            with(player) {
                seek(videoId, position)
            }
        }
    }

    /**
     * Sets the source of the video with the given id.
     */
    class VideoSetSourceAction(private val videoId: String, private val src: String) : (VideoPlayerContainer) -> Unit {
        override fun invoke(player: VideoPlayerContainer) {
            with(player) {
                setSource(videoId, src)
            }
        }
    }

    inner class QueryPackagesBlock : (WeakHolder<PageCore>) -> Unit {

        /**
         * The shared flag makes the loading toast show at most once per query and hide once.
         * Results come back through runOnUiThread because the view work must run on the UI thread.
         */
        inner class PackageQueryCallback(private val isPageLoading: Ref.BooleanRef) : FinCallback<List<Package>> {
            override fun onSuccess(result: List<Package>) {
                activity.runOnUiThread(PackageListRunnable(result))
            }

            override fun onError(code: Int, error: String) {
                activity.runOnUiThread(ShowErrorRunnable(code, error))
            }

            override fun onProgress(status: Int, info: String) {
                // The flag is set on the calling thread before posting, so later progress reports
                // do not queue more toasts.
                if (!isPageLoading.element) {
                    isPageLoading.element = true
                    activity.runOnUiThread(ShowLoadingRunnable())
                }
            }

            internal inner class PackageListRunnable(private val packages: List<Package>) : Runnable {
                override fun run() {
                    // If the activity is closing or the page is destroyed, the result is dropped
                    // and the flags stay unset.
                    if (activity.isFinishingOrDestroyed() || pageDestroyed) return

                    if (isPageLoading.element) {
                        isPageLoading.element = false
                        toastView.hide()
                    }

                    // If the service calls back right away, scriptLoaded is already true when
                    // finishLoading runs, and the page loads at once.
                    packageLoader.loadPackages(packages, ScriptLoadCallback<Any?>())

                    refreshPageState()
                    finishLoading()
                }
            }

            private inner class ShowLoadingRunnable : Runnable {
                override fun run() {
                    // Checks only the activity, not pageDestroyed.
                    if (activity.isFinishingOrDestroyed()) return

                    toastView.show(true, String.format("""{"title":"%s"}""", activity.getString(R.string.fin_applet_loading)))
                }
            }

            private inner class ShowErrorRunnable(private val code: Int, private val error: String) : Runnable {
                override fun run() {
                    if (activity.isFinishingOrDestroyed() || pageDestroyed) return

                    if (isPageLoading.element) {
                        isPageLoading.element = false
                        toastView.hide()
                    }

                    val pageNotFound = activity.getString(R.string.fin_applet_page_not_found)
                    // The page-not-found text passes through unchanged, and other messages go
                    // through replaceAppletText.
                    showPageError(code, if (error == pageNotFound) error else error.replaceAppletText())
                }
            }
        }

        override fun invoke(applet: WeakHolder<PageCore>) {
            // A new flag for each query, so a reload starts with no toast shown.
            val isPageLoading = Ref.BooleanRef()
            isPageLoading.element = false
            PackageManager.queryPackages(getApp().packageManager, getPagePath(path), PackageQueryCallback(isPageLoading))
        }

        private inner class ScriptLoadCallback<T> : ValueCallback<String?> {
            override fun onReceiveValue(value: String?) {
                // The value is only logged; any value marks the scripts as loaded.
                val method = String.format("notifyServiceLoadPackageJs, $value")
                FLog.d("PageCore", method)
                scriptLoaded = true
                onScriptLoaded()
            }
        }
    }

    internal object IntegerPairFactory : () -> Array<Int?> {
        /**
         * Each call returns a new two-slot array of nulls.
         */
        override fun invoke(): Array<Int?> = arrayOfNulls<Int>(2)
    }

    private val embeddedManagerHolder by lazy { com.syvonix.lib.applet.embedded.EmbeddedManager(this) }

    /** The page's same-layer widgets (X5 core only). */
    fun getEmbeddedManager(): com.syvonix.lib.applet.embedded.EmbeddedManager = embeddedManagerHolder

    /** The XComponent handlers of the page's same-layer XComponents, by id. */
    val appletXComponentManager: com.syvonix.lib.applet.page.components.embed.xcomponent.XComponentHandlerRegistry? by lazy {
        com.syvonix.lib.applet.page.components.embed.xcomponent.XComponentHandlerRegistry()
    }

    /** Holds the XComponents' views behind the page, laid out there and drawn into their surfaces. */
    val xComponentContainer: ViewGroup? by lazy {
        // Index 0 places the container behind every other child, including the web view.
        FrameLayout(activity).also { addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    init {
        // This runs after the first init block, and embeddedManagerHolder is declared above it, so
        // its delegate exists by now.
        getEmbeddedManager().register(pageWebView.getWebView())
    }

    /**
     * Kept as a Lazy so destroy() can release the players only if they were created.
     */
    private val videoPlayersLazy = lazy {
        VideoPlayerContainer(this).also { addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    }

    /** The page's video players, in a layer over the page on first use. */
    val videoPlayers: VideoPlayerContainer by videoPlayersLazy

    /**
     * Kept as a Lazy so destroy() removes native views only if the container was created.
     */
    private val nativeViewsLazy = lazy {
        com.syvonix.lib.applet.livepusher.NativeViewContainer(this).also { addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    }

    /** The page's native views (live players, live pushers, cameras), in a layer over the page on first use. */
    val nativeViews: com.syvonix.lib.applet.livepusher.NativeViewContainer by nativeViewsLazy

    /**
     * Live players and live pushers share one container, and the task type constant passed in the
     * handlers below tells them apart.
     */
    fun getLivePlayerContainer(): com.syvonix.lib.applet.livepusher.NativeViewContainer = nativeViews

    fun getLivePusherContainer(): com.syvonix.lib.applet.livepusher.NativeViewContainer = nativeViews

    /** A task {nativeViewId, eventName, data} for one of the page's native views. */
    fun invokeNativeViewTask(params: String, callback: com.syvonix.lib.applet.interfaces.ICallback) {
        // No type is passed, so the task's own nativeViewId selects the view.
        nativeViews.invokeTask(params, callback)
    }

    fun handleLivePlayerTask(params: String, callback: com.syvonix.lib.applet.interfaces.ICallback?) {
        nativeViews.invokeTask(params, callback, com.syvonix.lib.applet.livepusher.NativeViewContainer.LIVE_PLAYER)
    }

    fun handleLivePusherTask(params: String, callback: com.syvonix.lib.applet.interfaces.ICallback?) {
        nativeViews.invokeTask(params, callback, com.syvonix.lib.applet.livepusher.NativeViewContainer.LIVE_PUSHER)
    }

    /** The host's WebRTC views of the page, in a layer over the page on first use. */
    private val webRtcView by lazy {
        // Added hidden; events containing "WebRTC" are routed here from the bridge.
        com.syvonix.lib.applet.webrtc.WebRtcView(activity, this).also {
            it.visibility = View.GONE
            addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /** The page's native input and textarea editors, laid over the page web view on first use. */
    internal val textEditorManager: com.syvonix.lib.applet.input.InputEditor by lazy {
        val layout = com.syvonix.lib.applet.input.TextEditorLayout(this)
        addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The editor manager is resumed as soon as it is created.
        com.syvonix.lib.applet.input.TextEditorManager(activity, this, layout).also { it.onResume() }
    }

    /** The page's keyboard-accessory strips, in a layer over the page on first use. */
    internal val keyboardAccessoryManager: com.syvonix.lib.applet.keyboardaccessory.KeyboardAccessoryApi by lazy {
        val layout = com.syvonix.lib.applet.keyboardaccessory.KeyboardAccessoryLayout(context)
        // The accessory layer starts hidden.
        layout.visibility = View.GONE
        addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        com.syvonix.lib.applet.keyboardaccessory.KeyboardAccessoryManager(this, layout)
    }

    companion object {
        private const val TAG = "PageCore"
        /**
         * The error code used when the page HTML cannot be built.
         */
        private const val ERROR_PAGE_NOT_FOUND = 13001
    }
}
