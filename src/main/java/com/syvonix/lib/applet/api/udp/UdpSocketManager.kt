/*
 * Keeps the UDP sockets created so far, looked up by socketId with a linear search. The manager
 * also serves as every socket's callback. Received datagrams and socket errors are serialized to
 * JSON and pushed to the host's JS bridge as onUDPMessage and onUDPError.
 */
package com.syvonix.lib.applet.api.udp

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class UdpSocketManager(private val host: Host): UdpSocket.UdpSocketCallback {

    /**
     * Ids are unique because createSocket refuses one that is already listed.
     */
    private val udpSockets: MutableList<UdpSocket> by lazy {
        mutableListOf<UdpSocket>()
    }

    private fun notFoundMessage(socketId: String): String =
        "UDP Socket with socketId \"$socketId\" does not exist"

    fun bindPort(socketId: String, port: Int?): Pair<Int?, String?> {
        // An unknown id yields a null port and a not-found message, which the API layer returns as
        // a failure.
        val socket = udpSockets.firstOrNull { it.socketId == socketId }
        if (socket != null) {
            return socket.bind(port)
        }
        return Pair(null, notFoundMessage(socketId))
    }

    fun createSocket(socketId: String): Boolean {
        val socket = udpSockets.firstOrNull { it.socketId == socketId }
        if (socket == null) {
            udpSockets.add(UdpSocket(socketId, this))
            return true
        }
        return false
    }

    /**
     * The event carries only the error text, not the socketId.
     */
    override fun onError(errMsg: String) {
        try {
            val json = JSONObject().put("errMsg", errMsg)
            host.sendToServiceJSBridge("onUDPError", json.toString(), 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This runs on a socket's receive thread, so a bridge failure is caught and printed rather
     * than allowed to end that thread.
     */
    override fun onMessage(
        socketId: String,
        address: String,
        family: String,
        port: Int,
        size: Int,
        message: String
    ) {
        try {
            val json =
                JSONObject().put("socketId", socketId)
                    .put("address", address)
                    .put("family", family)
                    .put("port", port)
                    .put("size", size)
                    .put("message", message)
            host.sendToServiceJSBridge("onUDPMessage", json.toString(), 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendMessage(socketId: String, address: String, port: Int, message: ByteArray, offset: Int, length: Int): String? {
        val socket = udpSockets.firstOrNull { it.socketId == socketId }
        if (socket != null) {
            return socket.send(address, port, message, offset, length)
        }
        return notFoundMessage(socketId)
    }

    /**
     * The socket stays in the list after closing, so the id is still taken: createSocket with it
     * returns false, while bindPort can reopen it.
     */
    fun closeSocket(socketId: String): Boolean {
        val socket = udpSockets.firstOrNull { it.socketId == socketId }
        if (socket != null) {
            socket.close()
            return true
        }
        return false
    }

    fun closeAll() {
        udpSockets.forEach {
            it.close()
        }
        // Clearing after closing frees every id for reuse.
        udpSockets.clear()
    }

}
