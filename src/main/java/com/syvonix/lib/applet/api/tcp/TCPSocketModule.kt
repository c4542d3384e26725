/*
 * Exposes four script-callable TCP APIs and forwards each to one TCPSocketManager created on the
 * first invoke. It decodes the parameters (timeout in seconds, Base64 message) and answers the
 * caller's callback at once. Success there means only that the request was accepted for a known
 * socketId; connection, data and close results arrive later as onTCPEvent messages. onDestroy
 * closes every socket.
 */
package com.syvonix.lib.applet.api.tcp

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class TCPSocketModule(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val TAG = "TCPSocketModule"
    }

    private lateinit var tcpSocketManager: TCPSocketManager

    override fun apis(): Array<String> = arrayOf(
            "createTCPSocket",
            "connectTCPSocket",
            "sendTCPMessage",
            "closeTCPSocket"
    )

    override fun invoke(
            event: String,
            param: JSONObject,
            callback: ICallback
    ) {
        FLog.d(TAG, "invoke event:$event, param:$param")
        // Created on first use; onDestroy checks the same flag, so it does nothing if no API was
        // ever called.
        if (!::tcpSocketManager.isInitialized) {
            tcpSocketManager = TCPSocketManager(host = host)
        }

        val socketId = param.optString("socketId")

        when(event) {
            "createTCPSocket" -> createSocket(socketId, callback)
            "connectTCPSocket" -> connectSocket(socketId, param, callback)
            "sendTCPMessage" -> sendMessage(socketId, param, callback)
            "closeTCPSocket" -> closeSocket(socketId, param, callback)
        }
    }

    override fun onDestroy() {
        if (::tcpSocketManager.isInitialized) {
            tcpSocketManager.closeAll()
        }
    }

    private fun createSocket(
            socketId: String,
            callback: ICallback
    ) {
        if (tcpSocketManager.create(socketId) == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, "TCP Socket with socketId $socketId already exist")
        }
    }

    private fun connectSocket(
            socketId: String,
            param: JSONObject,
            callback: ICallback
    ) {
        val address = param.optString("address")
        // A missing port becomes -1, which TCPSocket refuses with an onError of code -4 rather
        // than a failure here.
        val port = param.optInt("port", -1)
        // The timeout is in seconds with a default of 2, and zero or negative values fall back to
        // 2; for example, 1.5 becomes 1500 ms for Socket.connect.
        var timeout = param.optDouble("timeout", 2.0)
        if (timeout <= 0) {
            timeout = 2.0
        }
        if (tcpSocketManager.connect(socketId, address, port, (timeout * 1000).toInt()) == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, "TCP Socket with socketId $socketId does not exist")
        }
    }

    private fun sendMessage(
            socketId: String,
            param: JSONObject,
            callback: ICallback
    ) {
        // isNull is true for both a missing key and a JSON null.
        if (param.isNull("message")) {
            callback.fail("message is null")
            return
        }
        val messageBase64 = param.optString("message")
        // The message arrives as Base64 text, and the decoded bytes are what gets written to the
        // socket.
        val bytes = Base64.decode(messageBase64, Base64.DEFAULT)
        // Success means only that the write was queued; write errors arrive later as onError
        // events.
        if (tcpSocketManager.send(socketId, bytes) == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, "TCP Socket with socketId $socketId does not exist")
        }
    }

    private fun closeSocket(
            socketId: String,
            param: JSONObject,
            callback: ICallback
    ) {
        // Closing a socket that is not connected still succeeds here; TCPSocket sends an onError
        // with code -1 instead.
        if (tcpSocketManager.close(socketId) == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, "TCP Socket with socketId $socketId does not exist")
        }
    }

}
