package com.syvonix.lib.applet.api.download

import android.util.Base64
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.core.domain.DomainChecker
import com.syvonix.lib.applet.testing.AppletScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NetworkApiTest {

    /** Answers "<method> <body>"; /slow never answers in time. */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            if (ex.requestURI.path == "/slow") Thread.sleep(5000)
            val body = "${ex.requestMethod} ${ex.requestBody.readBytes().decodeToString()}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${http.address.port}"

    @After
    fun stop() = http.stop(0)

    /** The applet's allowed domains: this machine's servers only (as the applet info would list them). */
    private fun AppletScreen.allowLoopback() {
        activity.getHost().finContext.domainChecker = DomainChecker(mapOf("request" to listOf(base), "socket" to listOf("ws://127.0.0.1")))
    }

    private fun AppletScreen.await(text: String): String {
        repeat(50) {
            val last = org.robolectric.Shadows.shadowOf(serviceWebView).lastEvaluatedJavascript.orEmpty()
            if (last.contains(text)) return last
            idle()
        }
        throw AssertionError("no script with $text")
    }

    @Test
    fun requestGetAndPostAgainstALocalServer() {
        AppletScreen().use { screen ->
            screen.allowLoopback()
            val get = screen.call("request", JSONObject().put("url", "$base/a").put("method", "GET"))!!
            assertTrue(get, get.contains("\"statusCode\":200") && get.contains("\"data\":\"GET \""))
            val post = screen.call("request", JSONObject().put("url", "$base/a").put("method", "POST").put("data", "x=1"))!!
            assertTrue(post, post.contains("\"data\":\"POST x=1\""))
        }
    }

    @Test
    fun requestOutsideTheDomainsIsRefusedAndAbortedTaskFails() {
        AppletScreen().use { screen ->
            screen.allowLoopback()
            val refused = screen.call("request", JSONObject().put("url", "http://other.invalid/a"))!!
            assertTrue(refused, refused.contains("request:fail url not in domain list"))
            screen.call("request", JSONObject().put("url", "$base/slow").put("taskId", "t1"))
            screen.call("taskAbort", JSONObject().put("taskId", "t1").put("type", "request"))
            assertTrue(screen.await("request:fail abort").isNotEmpty())
        }
    }

    @Test
    fun webSocketEchoesAndRefusesAnHttpUrl() {
        val echo = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { echo.accept().use { serveEcho(it) } }
        AppletScreen().use { screen ->
            screen.allowLoopback()
            val refused = screen.call("createSocketTask", JSONObject().put("url", "http://127.0.0.1:${echo.localPort}").put("socketId", "s0"))!!
            assertTrue(refused, refused.contains("createSocketTask:fail url not in domain list, http:"))
            screen.call("createSocketTask", JSONObject().put("url", "ws://127.0.0.1:${echo.localPort}").put("socketId", "s1"))
            screen.await("\"state\":\"open\"")
            screen.call("sendSocketMessage", JSONObject().put("socketId", "s1").put("data", "ping"))
            val message = screen.await("\"state\":\"message\"")
            assertTrue(message, message.contains("\"data\":\"ping\""))
        }
        echo.close()
    }

    @Test
    fun udpSendsAndReceivesOnLoopback() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { peer ->
            AppletScreen().use { screen ->
                screen.call("createUDPSocket", JSONObject().put("socketId", "u1"))
                val port = JSONObject(screen.call("bindUDPPort", JSONObject().put("socketId", "u1"))!!).getInt("port")
                val sent = screen.call("sendUDPMessage", JSONObject().put("socketId", "u1").put("address", "127.0.0.1")
                    .put("port", peer.localPort).put("message", Base64.encodeToString("hi".toByteArray(), Base64.NO_WRAP)))!!
                assertTrue(sent, sent.contains("sendUDPMessage:ok"))
                val packet = DatagramPacket(ByteArray(16), 16)
                peer.soTimeout = 3000
                peer.receive(packet)
                assertEquals("hi", String(packet.data, 0, packet.length))
                peer.send(DatagramPacket("yo".toByteArray(), 2, InetAddress.getLoopbackAddress(), port))
                val event = screen.await("onUDPMessage")
                assertTrue(event, event.contains("\"socketId\":\"u1\""))
            }
        }
    }

    /** A WebSocket server of one connection that sends every text frame back. */
    private fun serveEcho(socket: java.net.Socket) {
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
        val key = Regex("Sec-WebSocket-Key: (.*)\r\n", RegexOption.IGNORE_CASE).find(head)!!.groupValues[1].trim()
        val accept = java.util.Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        while (true) {
            val opcode = input.read().takeIf { it >= 0 }?.and(0x0f) ?: return
            val len = input.read() and 0x7f   // short frames only
            val mask = ByteArray(4).also { input.read(it) }
            val payload = ByteArray(len) { (input.read() xor mask[it % 4].toInt()).toByte() }
            if (opcode == 8) return
            if (opcode == 1) out.write(byteArrayOf(0x81.toByte(), len.toByte()) + payload)
        }
    }
}
