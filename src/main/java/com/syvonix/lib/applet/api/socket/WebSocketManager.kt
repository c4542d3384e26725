/*
 * Opens and tracks one applet's WebSocket connections, keyed by the socketId JS supplies. connect
 * derives a per-socket OkHttp client from the host's shared one and attaches a Listener. From then
 * on OkHttp drives the socket, and the Listener turns each callback into a state event posted to
 * the main thread. The sockets map is the shared state: send and close look sockets up in it. An
 * entry leaves the map when its Listener sees onClosed or onFailure, or when destroy clears the
 * map.
 */
package com.syvonix.lib.applet.api.socket

import android.util.Base64
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.websocket.ReportingWebSocketFactory
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** The code and reason a socket is closed with. */
data class CloseInfo(val code: Int, val reason: String)

/**
 * The WebSocket tasks of one applet, by socketId. Each task tells JS of its state through
 * "onSocketTaskStateChange" {socketId, state: open|message|error|close, ...}; a message carries
 * {data, isBuffer} (binary data as base64), a close {code, reason}, an error {errMsg}. Methods
 * answer null when done, or the error message. In debug mode the sockets are reported to the
 * devtools through ReportingWebSocketFactory.
 */
class WebSocketManager(private val host: Host) {

    companion object {
        private const val TAG = "WebSocketManager"
        private const val EVENT_STATE_CHANGE = "onSocketTaskStateChange"
    }

    /**
     * Written both by JS-bridge calls and by Listener callbacks on OkHttp's threads, hence a
     * concurrent map.
     */
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    fun connect(
        socketId: String,
        url: String,
        header: JSONObject,
        protocols: List<String>?,
        timeout: Long,
        pingInterval: Long
    ): String? {
        if (socketId.isEmpty()) return "socketId is empty"
        // An id stays taken until its socket's onClosed or onFailure removes it, so reusing an id
        // straight after close fails until the close handshake ends.
        if (sockets.containsKey(socketId)) return "socket $socketId already exists"
        // newBuilder starts from the shared client's settings. A read timeout of 0 lets a quiet
        // socket stay open indefinitely, and a ping interval of 0 turns pings off.
        val client = host.finContext.okHttpUtil.getOkHttpClient().newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(pingInterval, TimeUnit.MILLISECONDS)
            .build()
        val headers = OkHttpUtil.jsonToMap(header).toMutableMap()
        if (!protocols.isNullOrEmpty()) {
            // Several protocols become one header value, e.g. ["chat", "json"] gives "chat, json",
            // replacing a same-named key taken from header.
            headers["Sec-WebSocket-Protocol"] = protocols.joinToString(", ")
        }
        val request = Request.Builder().url(url).headers(Headers.of(headers)).build()
        val factory: WebSocket.Factory = if (host.finAppConfig.isDebugMode) ReportingWebSocketFactory(client) else client
        // newWebSocket returns at once and connects in the background; success or failure arrives
        // later through the Listener.
        sockets[socketId] = factory.newWebSocket(request, Listener(socketId))
        return null
    }

    /** Null when [socketId] names an open socket and [reason] fits in a close frame (123 bytes). */
    fun checkCloseParams(socketId: String, code: Int, reason: String): String? {
        if (!sockets.containsKey(socketId)) return "socket $socketId not exist"
        // A close frame payload holds at most 125 bytes, 2 of them the code. The limit counts
        // UTF-8 bytes, so 41 three-byte characters (123 bytes) pass and 42 (126 bytes) do not.
        if (reason.toByteArray(Charsets.UTF_8).size > 123) return "reason is too long"
        return null
    }

    fun close(socketId: String, closeInfo: CloseInfo) {
        // Only starts the close handshake; an unknown id is ignored, and the entry stays in the
        // map until onClosed.
        sockets[socketId]?.close(closeInfo.code, closeInfo.reason)
    }

    fun send(socketId: String, bytes: ByteString): String? {
        val socket = sockets[socketId] ?: return "socket $socketId not exist"
        // OkHttp answers false once the socket is closing or closed, or when its outgoing queue is
        // full.
        return if (socket.send(bytes)) null else "send failed"
    }

    fun send(socketId: String, text: String): String? {
        val socket = sockets[socketId] ?: return "socket $socketId not exist"
        return if (socket.send(text)) null else "send failed"
    }

    fun destroy() {
        sockets.values.forEach { it.cancel() }
        sockets.clear()
    }

    private fun notifyState(socketId: String, state: String, extra: JSONObject.() -> Unit = {}) {
        val params = JSONObject().put("socketId", socketId).put("state", state).apply(extra)
        // The params are built on the callback's thread, and the JS bridge is then called from the
        // main thread.
        MainHandler.getHandler().post {
            host.sendToServiceJSBridge(EVENT_STATE_CHANGE, params.toString(), 0, null)
        }
    }

    private inner class Listener(private val socketId: String) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val header = JSONObject()
            response.headers().names().forEach { header.put(it, response.header(it)) }
            notifyState(socketId, "open") { put("header", header) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            notifyState(socketId, "message") { put("data", text).put("isBuffer", false) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // NO_WRAP keeps the base64 free of line breaks inside the JSON string.
            val data = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
            notifyState(socketId, "message") { put("data", data).put("isBuffer", true) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close frame with the same code so the handshake completes and
            // onClosed follows.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // The two-argument remove leaves the entry alone if the id already maps to a newer
            // socket.
            sockets.remove(socketId, webSocket)
            notifyState(socketId, "close") { put("code", code).put("reason", reason) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            FLog.e(TAG, "socket $socketId failure: ${t.message}")
            sockets.remove(socketId, webSocket)
            notifyState(socketId, "error") { put("errMsg", t.message ?: "") }
        }
    }
}
