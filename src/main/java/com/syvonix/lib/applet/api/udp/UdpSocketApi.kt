/*
 * Exposes four JavaScript-facing UDP calls: create, bind, send and close. Each handler reads a
 * JSON parameter object and checks the required fields in order. It then delegates to a
 * UdpSocketManager and returns a JSON string built by SyncApi's success and failure helpers. The
 * manager is created on the first invoke, and onDestroy closes every socket only if one was ever
 * created.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import org.json.JSONObject

class UdpSocketApi(private val host: Host) : SyncApi(host.activity) {

    /**
     * This is initialized lazily in invoke, so onDestroy must check isInitialized before use.
     */
    private lateinit var udpSocketManager: UdpSocketManager

    private fun handleBindUdpPort(json: JSONObject): String {
        if (json.isEmpty()) {
            return getFailureRes("bindUDPPort", "param is empty")
        }
        val socketId = json.optString("socketId")
        if (socketId.isBlank()) {
            return getFailureRes("bindUDPPort", "socketId is $socketId")
        }
        // A missing port becomes -1, which is passed on as null so the socket picks or keeps its
        // port.
        val port = json.optInt("port", -1)
        val result = udpSocketManager.bindPort(socketId, if (port == -1) null else port)
        val localPort = result.first
        // A null port means binding failed. The socket's own error text is preferred, with the
        // port text used only when that is blank.
        if (localPort == null || localPort < 0) {
            return getFailureRes(
                "bindUDPPort", result.second?.takeIf { it.isNotBlank() } ?: "bound port is $localPort")
        }
        return getSuccessRes("bindUDPPort")
            .put("port", localPort)
            .toString()
    }

    private fun handleCloseUdpSocket(json: JSONObject): String {
        if (json.isEmpty()) {
            return getFailureRes("closeUDPSocket", "param is empty")
        }
        // optString yields an empty string when the key is absent, so the isBlank check rejects
        // missing ids too.
        val socketId = json.optString("socketId")
        if (socketId.isBlank()) {
            return getFailureRes("closeUDPSocket", "socketId is $socketId")
        }
        // A false result means no socket was ever created under this id.
        return if (udpSocketManager.closeSocket(socketId)) {
            getSuccessRes("closeUDPSocket").toString()
        } else {
            getFailureRes("closeUDPSocket", "UDP Socket with socketId $socketId does not exist")
        }
    }

    private fun handleCreateUdpSocket(json: JSONObject): String {
        if (json.isEmpty()) {
            return getFailureRes("createUDPSocket", "param is empty")
        }
        val socketId = json.optString("socketId")
        if (socketId.isBlank()) {
            return getFailureRes("createUDPSocket", "socketId is $socketId")
        }
        // Creation only registers the id; no network socket exists until bindUDPPort.
        return if (udpSocketManager.createSocket(socketId)) {
            getSuccessRes("createUDPSocket").toString()
        } else {
            getFailureRes("createUDPSocket", "UDP Socket with socketId $socketId already exist")
        }
    }

    private fun handleSendUdpMessage(json: JSONObject): String {
        if (json.isEmpty()) {
            return getFailureRes("sendUDPMessage", "param is empty")
        }
        val socketId = json.optString("socketId")
        if (socketId.isBlank()) {
            return getFailureRes("sendUDPMessage", "socketId is $socketId")
        }
        val address = json.optString("address")
        if (address.isBlank()) {
            return getFailureRes("sendUDPMessage", "address is $address")
        }
        // Only a missing port is rejected here; out-of-range values reach DatagramPacket, whose
        // exception comes back as the error text.
        val port = json.optInt("port", -1)
        if (port == -1) {
            return getFailureRes("sendUDPMessage", "port is $port")
        }
        // isNull is true both for an absent key and for an explicit JSON null.
        if (json.isNull("message")) {
            return getFailureRes("sendUDPMessage", "message is null")
        }
        // message is Base64 text; bad input makes decode throw IllegalArgumentException, which
        // is returned as a failure result.
        val message = try {
            Base64.decode(json.optString("message"), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return getFailureRes("sendUDPMessage", "message is not valid Base64")
        }
        // offset defaults to 0 when absent.
        val offset = json.optInt("offset")
        // A negative or missing length sends from offset to the end of the array, e.g. 10 bytes
        // with no length and offset 2 sends the last 8.
        var length = json.optInt("length", -1)
        if (length < 0) {
            length = message.size - offset
        }
        val errMsg = udpSocketManager.sendMessage(socketId, address, port, message, offset, length)
        return if (errMsg == null) {
            getSuccessRes("sendUDPMessage").toString()
        } else {
            getFailureRes("sendUDPMessage", errMsg)
        }
    }

    /**
     * Unknown events return null rather than a failure result.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        if (!::udpSocketManager.isInitialized) {
            udpSocketManager = UdpSocketManager(host)
        }
        return when (event) {
            "createUDPSocket" -> handleCreateUdpSocket(param)
            "bindUDPPort" -> handleBindUdpPort(param)
            "sendUDPMessage" -> handleSendUdpMessage(param)
            "closeUDPSocket" -> handleCloseUdpSocket(param)
            else -> null
        }
    }

    override fun onDestroy() {
        if (::udpSocketManager.isInitialized) {
            udpSocketManager.closeAll()
        }
    }

    /**
     * These names must match the branches of invoke's when.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "createUDPSocket",
            "bindUDPPort",
            "sendUDPMessage",
            "closeUDPSocket"
        )
    }

}
