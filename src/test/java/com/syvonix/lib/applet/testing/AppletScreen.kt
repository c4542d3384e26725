package com.syvonix.lib.applet.testing

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.stubs.server.StoreServer
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.AppPage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.Closeable
import java.io.File
import java.time.Duration

/**
 * The applet screen as the SDK opens it once the licence check has passed: FinAppHomeActivity with
 * the applet's info and the SDK config in its intent (as IpcLauncher puts them), the store server
 * stand-in running on this machine. [call] sends an event through the JS bridge object the
 * program registers on its service WebView, as a page script does, and returns what the program
 * answers: the synchronous result, else the callback script it evaluates on the service WebView
 * (waited for up to 5 s).
 */
class AppletScreen(
    appId: String = "YOUR_APPLET_ID",
    /** The SDK config as FinAppClient holds it (e.g. after the wrapper's init); else one of the store alone. */
    sdkConfig: FinAppConfig? = null,
    isSingleTask: Boolean = false,
    /** The intent to open the screen with (e.g. the one a restart started); else the SDK's. */
    startIntent: Intent? = null,
    idleAtStart: Boolean = true,
    /** A start error (e.g. the licence refusal) the SDK opens the screen with. */
    error: Error? = null,
    /** The store server's data folder. */
    data: File = File("stubs/server/data"),
    appType: String = "release",   // as a remote start request without a sequence gives it
    apiServer: String = "https://api.finclip.com",
    configure: JSONObject.() -> Unit = {}   // edits the SDK config's JSON (fields without setters)
) : Closeable {

    val server: StoreServer = startStoreServer(data)
    val controller: ActivityController<FinAppHomeActivity>
    val activity: FinAppHomeActivity get() = controller.get()
    private var nextCallbackId = 1
    private val finished = mutableSetOf<Any>()

    init {
        val store = FinStoreConfig(
            "YOUR_SDK_KEY", "YOUR_SDK_SECRET", apiServer, "", "/api/v1/mop/", "", "SM"
        )
        val config = sdkConfig ?: FinAppConfig.Builder().setFinStoreConfigs(listOf(store)).build()
        val info = FinAppInfo().apply {
            this.appId = appId
            this.appType = appType
            finStoreConfig = store
        }
        val app = RuntimeEnvironment.getApplication()
        val intent = startIntent ?: Intent(app, FinAppHomeActivity::class.java)
            .putExtra(IpcLauncher.EXTRA_FIN_APP_INFO, gSon.toJson(info))
            .putExtra(IpcLauncher.EXTRA_FIN_APP_CONFIG, JSONObject(gSon.toJson(config)).apply(configure).toString())
            .putExtra(IpcLauncher.EXTRA_SINGLE_TASK, isSingleTask)
            .apply { if (error != null) putExtra(IpcLauncher.EXTRA_ERROR, gSon.toJson(error)) }
        controller = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()
        if (idleAtStart) {
            idle()
            awaitUpdateCheck()
        }
    }

    /** Lets the main looper run what is due, and waits briefly for background work. */
    fun idle(seconds: Long = 1) {
        repeat(seconds.toInt() * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            finishPageLoads()
            Thread.sleep(20)
        }
    }

    /**
     * Once the first page shows, the launch checks the cached applet for a newer version and tells
     * the service ("onUpdate..."): waited for (up to 5 s), so that it doesn't cross a call's answer.
     */
    private fun awaitUpdateCheck() {
        if (activity.appHost?.getLaunchError() != null) return
        repeat(50) {
            val script = if (activity.appHost?.pageStack?.currentPage == null) null else shadowOf(serviceWebView).lastEvaluatedJavascript
            if (script?.contains("'onUpdate") == true) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            finishPageLoads()
            Thread.sleep(20)
        }
    }

    private fun finishPageLoads() = finishPageLoads(activity.window.decorView, finished)

    /** The service WebView: the one the JS bridge is registered on as WebViewEngine's interface. */
    val serviceWebView: WebView
        get() = webViews(activity.window.decorView).first {
            shadowOf(it).getJavascriptInterface(WebViewEngine.JS_INTERFACE_NAME) != null
        }

    /** Sends [event] with [params] through the service's JS bridge; the answer the program gives. */
    fun call(event: String, params: JSONObject = JSONObject()): String? {
        val webView = serviceWebView
        val bridge = shadowOf(webView).getJavascriptInterface(WebViewEngine.JS_INTERFACE_NAME) as JsBridgeInterface
        val id = nextCallbackId++
        val before = shadowOf(webView).lastEvaluatedJavascript
        val sync = bridge.invokeHandler(event, params.toString(), id)
        if (!sync.isNullOrEmpty()) return sync
        // Answers made on a worker thread may take a while on a busy machine: up to 5 s.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val now = shadowOf(webView).lastEvaluatedJavascript
            if (now != null && now != before) return now
            Thread.sleep(20)
        }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    override fun close() {
        controller.pause().stop().destroy()
        server.stop()
    }
}

private var storesOf: Any? = null

fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Robolectric loads nothing: a WebView under [root] given a document is told it finished, as the
 * system would (once a document: [finished] keeps those told).
 */
fun finishPageLoads(root: View, finished: MutableSet<Any>) {
    webViews(root).forEach { webView ->
        val load = shadowOf(webView).lastLoadDataWithBaseURL ?: return@forEach
        if (finished.add(load)) shadowOf(webView).webViewClient?.onPageFinished(webView, load.baseUrl)
    }
}

/**
 * A copy of the store server's data with its JSON file [path] (relative to the data folder, e.g.
 * "applets/YOUR_APPLET_ID/applet.json") edited.
 */
fun storeData(path: String, edit: JSONObject.() -> Unit): File {
    val data = java.nio.file.Files.createTempDirectory("store").toFile()
    File("stubs/server/data").copyRecursively(data)
    val json = File(data, path)
    json.writeText(JSONObject(json.readText()).apply(edit).toString())
    return data
}

/**
 * The store server stand-in on this machine serving [data], the app pointed at it, the store's
 * databases of an earlier test gone (each test has its own application and files), and the main
 * process's service bound as Android binds it (Robolectric hands out its binder).
 */
fun startStoreServer(data: File = File("stubs/server/data")): StoreServer {
    val server = StoreServer.start(0, data)
    System.setProperty("applet.store.server", server.url)
    val app = RuntimeEnvironment.getApplication()
    if (app !== storesOf) {
        storesOf = app
        listOf("cachedInstance", "uncachedInstance").forEach {
            DomainCrtDatabase::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }
    val serviceIntent = Intent(app, FinAppAIDLService::class.java)
    val binder = Robolectric.buildService(FinAppAIDLService::class.java, serviceIntent).create().get().onBind(serviceIntent)
    shadowOf(app).setComponentNameAndServiceForBindService(serviceIntent.component, binder)
    return server
}

/**
 * Runs [block] with the applet's first page and [call], which sends a page API call as the
 * page's JS bridge hands it to the page dispatcher (WebApisManager): the dispatcher's answer,
 * else the script the API evaluated on the page WebView.
 */
fun onPage(block: (screen: AppletScreen, page: AppPage, call: (String, JSONObject) -> String?) -> Unit) {
    val screen = AppletScreen()
    try {
        screen.idle(3)
        val page = screen.activity.appHost!!.pageStack.currentPage!!
        val apis = page.webApisManager
        var id = 0
        block(screen, page) { event, params ->
            var answer: String? = null
            apis.handleEvent(Event(event, params.toString(), (++id).toString())) { answer = it }
            screen.idle()
            answer ?: pageAnswer(page)
        }
    } finally {
        runCatching { screen.close() }
    }
}

fun pageAnswer(page: AppPage): String? =
    shadowOf(page.pageCore.pageWebView.innerView as WebView).lastEvaluatedJavascript
