/*
 * Handles the websocket to the debug server. Open, closing, closed and failure events are posted
 * as actions to the main handler, so RemoteDebugManager's socket state changes there. Incoming
 * text, though, goes straight to handleServerMessage on the callback thread. A close with code
 * 4000 is only logged, while other closes clear the socket and reset the session.
 */
package com.syvonix.lib.applet.remotedebug

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler

/**
 * @Description 远程调试-服务器的webSocket监听
 */
internal class ServerSocketListener(private val name: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        FLog.i("RemoteDebugManager", "serverSocket:" + name + " onOpen")
        // If several candidate sockets open, the last open action to run sets networkSocket.
        MainHandler.post(ServerOpenAction(webSocket))
    }

    // 连接关闭中
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        FLog.i(
            "RemoteDebugManager",
            "serverSocket:" + name + " onClosing code:" + code + ", reason:" + reason
        )
        // code为4000时不再处理
        if (code == 4000) return
        // Unless the code is 4000, both onClosing and onClosed post a reset, so one normal close
        // can clear and reset twice.
        MainHandler.post(ServerClosingAction)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        FLog.i("RemoteDebugManager", "serverSocket onMessage:$text")
        // This runs on OkHttp's thread, not through MainHandler like the state changes.
        RemoteDebugManager.handleServerMessage(text)
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        FLog.i("RemoteDebugManager", "serverSocket onMessage bytes:$bytes")
    }

    // 连接已关闭
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        FLog.i(
            "RemoteDebugManager",
            "serverSocket:" + name + " onClosed code:" + code + ", reason:" + reason
        )
        // code为4000时不再处理
        if (code == 4000) return
        MainHandler.post(ServerClosedAction)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        FLog.e(
            "RemoteDebugManager",
            "serverSocket:" + name + " onFailure error:" + t + ", response:" + response
        )
        // The failing socket is captured so the action can tell a failed candidate from a failed
        // live connection.
        MainHandler.post(ServerFailureAction(webSocket))
    }

    // 服务连接后保存socket
    private class ServerOpenAction(val webSocket: WebSocket) : () -> Unit {
        override fun invoke() {
            RemoteDebugManager.networkSocket = webSocket
        }
    }

    // 服务关闭后重置
    private object ServerClosingAction : () -> Unit {
        override fun invoke() {
            RemoteDebugManager.clearNetworkSocket()
            RemoteDebugManager.resetDebugSession()
        }
    }

    // 服务关闭后重置
    private object ServerClosedAction : () -> Unit {
        override fun invoke() {
            RemoteDebugManager.clearNetworkSocket()
            RemoteDebugManager.resetDebugSession()
        }
    }

    // 连接失败后，移除该socket或重置
    private class ServerFailureAction(val webSocket: WebSocket) : () -> Unit {
        override fun invoke() {
            // A null networkSocket means no candidate has opened yet, so only this candidate is
            // dropped.
            if (RemoteDebugManager.networkSocket == null) {
                RemoteDebugManager.serverSockets.remove(webSocket)
                //如果服务端的Socket列表是空的，释放资源
                if (RemoteDebugManager.serverSockets.isEmpty()) {
                    RemoteDebugManager.stopDebugServer()
                }
            } else {
                // A failure on a socket other than the live one is ignored.
                if (webSocket == RemoteDebugManager.networkSocket) {
                    RemoteDebugManager.clearNetworkSocket()
                    RemoteDebugManager.resetDebugSession()
                }
            }
        }
    }

}
