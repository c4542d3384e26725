/*
 * Relays each DevTools websocket's traffic to the debug server: opening records which channel is
 * live, and each text frame outside the Network domain is wrapped with this socket's type and sent
 * over the manager's network socket.
 */
package com.syvonix.lib.applet.remotedebug

import com.syvonix.lib.applet.core.remotedebug.model.DebugEvent
import com.syvonix.lib.applet.core.remotedebug.model.DebugMessage
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.io.EOFException

/**
 *  @Description 远程调试-调试的webSocket监听
 **/
class DebugSocketListener(
    private val tag: String,
    private val type: String,
    private val pageId: String
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        FLog.i("RemoteDebugManager", "$tag onOpen")
        // Any type other than "runtime" is treated as a DOM channel: the page id is stored before
        // onDomConnected runs.
        if (type == "runtime") {
            RemoteDebugManager.isRuntimeConnected = true
            RemoteDebugManager.channelType = RemoteDebugManager.ChannelType.RUNTIME
        } else {
            RemoteDebugManager.domPageId = pageId
            RemoteDebugManager.channelType = RemoteDebugManager.ChannelType.DOM
            RemoteDebugManager.onDomConnected()
        }
    }

    // 连接关闭中
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        FLog.i("RemoteDebugManager", "$tag onClosing code:" + code + ", reason:" + reason)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        FLog.i("RemoteDebugManager", "$tag onMessage:$text")
        // Text that is not a JSON object makes JSONObject throw JSONException out of this
        // callback, so nothing is forwarded.
        val content = JSONObject(text)
        // optString returns an empty string when "method" is missing, so such messages are still
        // forwarded.
        val method = content.optString("method")
        // Example: "Network.enable" is dropped here, while "Runtime.evaluate" is wrapped as a
        // DebugEvent with this socket's type and sent on.
        if (!method.startsWith("Network.")) {
            val debugMessage = DebugMessage(DebugEvent(type, content))
            val json = RemoteDebugManager.objectMapper.convertValue(debugMessage, JSONObject::class.java).toString()
            // When networkSocket is null, result is null and the message is lost; OkHttp's send
            // returns false when the frame cannot be queued.
            val result = RemoteDebugManager.networkSocket?.send(json)
            FLog.i("RemoteDebugManager", "sent to server:${json} \n$result")
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        FLog.i("RemoteDebugManager", "$tag onMessage bytes:$bytes")
    }

    // 连接已关闭
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        FLog.i("RemoteDebugManager", "$tag onClosed code:" + code + ", reason:" + reason)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // An EOFException is logged at info level as a plain close; any other failure is logged as
        // an error.
        if (t is EOFException) {
            FLog.i("RemoteDebugManager", "$tag onFailure(EOF close)")
        } else {
            FLog.e("RemoteDebugManager", "$tag onFailure error:$t, response:$response")
        }
    }

}
