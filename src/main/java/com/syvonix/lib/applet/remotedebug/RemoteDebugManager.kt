package com.syvonix.lib.applet.remotedebug

import android.app.Dialog
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Remote debugging of an applet of type "remoteDebug". Once the service bridge is attached, a
 * server socket is opened to the debug server of the applet's store (the store's api server,
 * ws scheme); the server's commands are run here, and what the runtime, DOM and network debug
 * sockets report is sent back over it.
 */
object RemoteDebugManager {

    enum class ChannelType { RUNTIME, DOM, NETWORK }

    private const val TAG = "RemoteDebugManager"
    private const val SERVER_PATH = "/remote-debug"

    private val httpClient by lazy(HttpClientFactory)
    val objectMapper by lazy(MapperFactory)

    val serverSockets: MutableList<WebSocket> = mutableListOf()
    private val debugSockets: MutableList<WebSocket> = mutableListOf()

    var isReady = false
    var isRuntimeConnected = false
    var isNetworkConnected = false
    var channelType: ChannelType? = null
    var domPageId: String? = null
    var networkSocket: WebSocket? = null
    var dialog: Dialog? = null

    private var jsBridge: JsBridgeInterface? = null

    private val serverUrl: String?
        get() = FinAppEnv.finContext?.finStoreConfig?.getApiServer()
            ?.trimEnd('/')?.replaceFirst("http", "ws")?.plus(SERVER_PATH)

    /** The service of a remote-debug applet is ready: its bridge takes the debugger's calls. */
    fun attachBridge(jsBridge: JsBridgeInterface) {
        this.jsBridge = jsBridge
        ConnectionListener.onReady()
    }

    fun startDebugging() {
        val url = serverUrl ?: return
        val appId = FinAppEnv.finContext?.appId
        val request = Request.Builder().url("$url/applet/$appId").build()
        serverSockets.add(httpClient.newWebSocket(request, ServerSocketListener(appId.orEmpty())))
    }

    /** Fetches the debug page list and opens a debug socket to the page with this title. */
    private fun fetchPageList(title: String) {
        val url = serverUrl?.replaceFirst("ws", "http") ?: return
        httpClient.newCall(Request.Builder().url("$url/json/list").build())
            .enqueue(PageListHttpCallback(PageListCallback(title)))
    }

    fun connectToPage(type: String, title: String, pageId: String) {
        val url = serverUrl ?: return
        val request = Request.Builder().url("$url/devtools/$type/$pageId").build()
        debugSockets.add(httpClient.newWebSocket(request, DebugSocketListener(title, type, pageId)))
    }

    fun onDomConnected() {
        val url = serverUrl ?: return
        val request = Request.Builder().url("$url/devtools/network/$domPageId").build()
        debugSockets.add(httpClient.newWebSocket(request, NetworkSocketListener()))
    }

    /**
     * The debug server's commands: "invoke" runs a bridge call of the applet's service,
     * "pageList" connects to the named runtime page, "close" closes the applet.
     */
    fun handleServerMessage(text: String) {
        val message = try {
            JSONObject(text)
        } catch (e: Exception) {
            FLog.e(TAG, "handleServerMessage bad message:$text")
            return
        }
        when (message.optString("type")) {
            "invoke" -> MainHandler.post {
                jsBridge?.invokeHandler(message.optString("event"), message.optString("params"),
                    message.optInt("callbackId"))
            }
            "pageList" -> fetchPageList(message.optString("title"))
            "close" -> FinAppEnv.finContext?.let {
                AppletCloseListener(it).onAppletStateChange(it.appId, false)
            }
        }
    }

    fun clearNetworkSocket() {
        networkSocket?.close(4000, null)
        networkSocket = null
    }

    fun resetDebugSession() {
        debugSockets.forEach { it.close(1000, null) }
        debugSockets.clear()
        isRuntimeConnected = false
        isNetworkConnected = false
        channelType = null
        domPageId = null
        dialog?.dismiss()
    }

    fun stopDebugServer() {
        serverSockets.forEach { it.close(4000, null) }
        serverSockets.clear()
        resetDebugSession()
        isReady = false
        jsBridge = null
    }
}
