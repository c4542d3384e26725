/*
 * Gives applets three socket events (create, close and send) and passes the connection work to a
 * WebSocketManager. The manager is created on the first invoke and shared by all sockets of this
 * instance, which are told apart by socketId. createSocketTask checks for a domain checker, the
 * URL's scheme and the domain's permission before it reads headers, protocols, ping interval and
 * timeout. Manager calls return null on success or a message that is reported through fail.
 * onDestroy passes teardown to the manager.
 */
package com.syvonix.lib.applet.api.socket

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import okio.ByteString
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isWebSocketUrl
import com.syvonix.lib.applet.modules.ext.toList
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppInfoUtils
import org.json.JSONObject

/**
 * 该API用于操作WebSocket，包括连接、断开以及发送消息
 */
class WebSocketApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "WebSocketModule"
    }

    private var webSocketManager: WebSocketManager? = null

    override fun apis(): Array<String> {
        return arrayOf(
            "createSocketTask",
            "closeSocket",
            "sendSocketMessage"
        )
    }

    override fun invoke(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        FLog.d(TAG, "invoke event:$event, param:$param")
        // The manager is created here rather than at construction, so the !! uses in the private
        // methods rely on every one of them being reached only through invoke.
        if (webSocketManager == null) {
            webSocketManager = WebSocketManager(host)
        }
        when (event) {
            "createSocketTask" -> {
                createSocketTask(param, callback)
            }

            "closeSocket" -> {
                closeSocket(param, callback)
            }

            "sendSocketMessage" -> {
                sendSocketMessage(param, callback)
            }
        }
    }

    private fun createSocketTask(
        param: JSONObject,
        callback: ICallback
    ) {
        val checker = host.finContext.domainChecker
        // Without a domain checker, no socket is opened and the caller gets a bare failure.
        if (checker == null) {
            callback.onFail()
            return
        }

        val url = param.optString("url")
        // The URL shape is checked before checkDomain, and illegalDomain receives the raw url in
        // this case.
        if (!isWebSocketUrl(url)) {
            callback.illegalDomain(url)
            return
        }

        val result = checker.checkDomain(url)
        if (!result.isAllowed()) {
            callback.illegalDomain("createSocketTask", result)
            return
        }

        val socketId = param.optString("socketId")
        // A missing header object is replaced by a fresh one so that Referer can still be added; a
        // supplied header object is modified in place.
        val header = param.optJSONObject("header") ?: JSONObject()
        val referer = AppInfoUtils.getReferer(host.finAppInfo)
        if (referer.isNotEmpty()) {
            header.put("Referer", referer)
        }
        val protocols = param.optJSONArray("protocols").toList<String>()
        // Defaults to 20000 when absent, and negative values clamp to 0.
        val pingInterval = param.optLong(
            "pingInterval",
            20000L
        ).coerceAtLeast(0L)
        // A zero or negative timeout falls back to 60000; for example, -5 becomes 60000 while
        // 15000 stays.
        val timeout = param.optLong(
            "timeout",
            60000L
        ).run {
            if (this > 0L) {
                this
            } else {
                60000L
            }
        }

        // Any exception from connect is reported through fail with its message, or an empty string
        // when it has none.
        try {
            val msg = webSocketManager!!.connect(
                socketId, url, header, protocols,
                timeout, pingInterval
            )
            if (msg == null) {
                callback.onSuccess(null)
            } else {
                callback.fail(msg)
            }
        } catch (e: Exception) {
            callback.fail(e.message ?: "")
        }
    }

    private fun closeSocket(
        param: JSONObject,
        callback: ICallback
    ) {
        val socketId = param.optString("socketId")
        val code = param.optInt("code", 1000)
        // Allowed codes are 1000 or 3000 to 4999. For example, 1001 or 2999 fails here before the
        // manager is consulted, and an omitted code defaults to 1000.
        if (!(code == 1000 || 3000 <= code && code <= 4999)) {
            callback.fail("closeSocket:fail wcwss invalid code, the code must be either 1000, or between 3000 and 4999")
            return
        }
        val reason = param.optString("reason")
        // A null result means the manager accepts these parameters, and only then is the close
        // performed.
        val errMsg = webSocketManager!!.checkCloseParams(socketId, code, reason)
        if (errMsg == null) {
            webSocketManager!!.close(socketId, CloseInfo(code, reason))
            callback.onSuccess(null)
        } else {
            callback.fail(errMsg)
        }
    }

    private fun sendSocketMessage(
        param: JSONObject,
        callback: ICallback
    ) {
        val socketId = param.optString("socketId")
        val data = param.optString("data")
        val isBase64 = param.optBoolean("isBase64")
        // With isBase64 the text is decoded and sent as bytes; otherwise it is sent as a text
        // string.
        val msg = if (isBase64) {
            val decodeBase64 = Base64.decode(data, Base64.DEFAULT)
            val byteString =
                ByteString.of(
                    decodeBase64,
                    0,
                    decodeBase64.size
                )
            webSocketManager!!.send(socketId, byteString)
        } else {
            webSocketManager!!.send(socketId, data)
        }
        if (msg == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(msg)
        }
    }

    override fun onDestroy() {
        // The manager is null when no event was ever invoked, in which case there is nothing to
        // tear down.
        webSocketManager?.destroy()
    }
}
