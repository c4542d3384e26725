/*
 * Relays every text frame from the network-domain websocket to the debug server as a "network"
 * event, and marks the network channel live when it opens.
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

/**
 *  @Description 远程调试-网络webSocket监听
 **/
class NetworkSocketListener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        FLog.i("RemoteDebugManager", "networkSocket onOpen")
        RemoteDebugManager.isNetworkConnected = true
        RemoteDebugManager.channelType = RemoteDebugManager.ChannelType.NETWORK
    }

    // 连接关闭中
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        FLog.i("RemoteDebugManager", "networkSocket onClosing code:" + code + ", reason:" + reason)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        FLog.i("RemoteDebugManager", "networkSocket onMessage:$text")
        // Unlike DebugSocketListener, no method filter applies; text that is not a JSON object
        // throws JSONException here.
        val debugMessage = DebugMessage(DebugEvent("network", JSONObject(text)))
        val json = RemoteDebugManager.objectMapper.convertValue(debugMessage, JSONObject::class.java).toString()
        // A null networkSocket makes result null and drops the message.
        val result = RemoteDebugManager.networkSocket?.send(json)
        FLog.i("RemoteDebugManager", "sent to server:${json} \n$result")
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        FLog.i("RemoteDebugManager", "networkSocket onMessage bytes:" + bytes)
    }

    // 连接已关闭
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        FLog.i("RemoteDebugManager", "networkSocket onClosed code:" + code + ", reason:" + reason)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        FLog.e("RemoteDebugManager", "networkSocket onFailure error:$t, response:$response")
    }
}
