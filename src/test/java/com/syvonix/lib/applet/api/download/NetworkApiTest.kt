/*
 * Tests the program's network bridge calls (HTTP requests, downloads, uploads, background fetch,
 * local IP, WebSocket, UDP, TCP and net-disk upload) by calling each API by name through an
 * AppletScreen and checking the script it answers with or logs. A loopback HttpServer answers
 * every path with the request's method and body, so a test checks what was sent by reading the
 * echoed data; /pre also records its query in preQueries. JUnit makes a new test instance per
 * test, so each test gets its own server, and @After stops it. ScriptLogWebView.scripts is cleared
 * before each test, so await and answerTo only search the current test's scripts. The WebSocket,
 * UDP and TCP tests bring their own loopback peers.
 */
package com.syvonix.lib.applet.api.download

import android.util.Base64
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.network.HostnameVerifierImpl
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.ScriptLogWebView
import com.syvonix.lib.applet.testing.storeData
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * The ScriptLogWebView shadow supplies the scripts log that await and answerTo search.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogWebView::class])
class NetworkApiTest {

    /** The query of each request to /pre. */
    private val preQueries = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** Answers "<method> <body>"; /slow never answers in time; /loop redirects to itself. */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // One context at "/" takes every path, since HttpServer hands a request to the longest
        // matching context prefix.
        createContext("/") { ex ->
            if (ex.requestURI.path == "/loop") {
                // The 307 points back at the same path, so a client that follows it never reaches
                // a final answer and can only stop at a hop limit.
                ex.responseHeaders.add("Location", "/loop")
                // A length of -1 sends the headers with no response body.
                ex.sendResponseHeaders(307, -1)
                return@createContext ex.close()
            }
            // Five seconds is far above the 300 ms timeout used below, and long enough for
            // taskAbort to land before any answer.
            if (ex.requestURI.path == "/slow") Thread.sleep(5000)
            // The list is shared across both launches of the pre-fetch test, so its size counts
            // requests over the whole test.
            if (ex.requestURI.path == "/pre") preQueries.add(ex.requestURI.query)
            // The body always starts with the method and a space; a GET with no body echoes
            // exactly "GET ", which is why the tests expect that trailing space.
            val body = "${ex.requestMethod} ${ex.requestBody.readBytes().decodeToString()}".toByteArray()
            // The request header X-A is echoed as response header X-Echo, so one call shows both
            // that request headers are sent and that response headers come back.
            ex.requestHeaders.getFirst("X-A")?.let { ex.responseHeaders.add("X-Echo", it) }
            // Every answer sets cookie s=1 for the cookies check.
            ex.responseHeaders.add("Set-Cookie", "s=1")
            // The exact byte count is sent as Content-Length.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // The server is started inside apply, so it listens before base reads its port; port 0
        // lets the system choose a free one.
        start()
    }
    private val base = "http://127.0.0.1:${http.address.port}"

    /**
     * The log is read through the class rather than one screen, so scripts from an earlier test
     * would otherwise match await.
     */
    @Before
    fun clearScripts() = ScriptLogWebView.scripts.clear()

    /**
     * A delay of 0 stops the server without waiting for open exchanges, such as one still sleeping
     * on /slow.
     */
    @After
    fun stop() = http.stop(0)

    /**
     * The first script with [text] the program has evaluated in this test: from the log, as a later
     * script (another event, a late answer) may replace it as the last one.
     */
    private fun AppletScreen.await(text: String): String {
        // The log is checked up to 50 times with idle between checks; the first match wins even if
        // later scripts also match.
        repeat(50) {
            ScriptLogWebView.scripts.firstOrNull { it.contains(text) }?.let { return it }
            idle()
        }
        // Reached only when 50 rounds pass with no matching script.
        throw AssertionError("no script with $text")
    }

    @Test
    fun requestGetAndPostAgainstALocalServer() {
        AppletScreen().use { screen ->
            val get = screen.call("request", JSONObject().put("url", "$base/a").put("method", "GET"))!!
            assertTrue(get, get.contains("\"statusCode\":200") && get.contains("\"data\":\"GET \""))
            // The POST body x=1 reaches the server and comes back as "POST x=1".
            val post = screen.call("request", JSONObject().put("url", "$base/a").put("method", "POST").put("data", "x=1"))!!
            assertTrue(post, post.contains("\"data\":\"POST x=1\""))
            // OkHttp leaves a POST's 307 to the program, which stops after as many hops as OkHttp.
            val loop = screen.call("request", JSONObject().put("url", "$base/loop").put("method", "POST").put("data", "x=1"))!!
            // The 307 itself is the answer, which shows the redirect loop ends instead of hanging.
            assertTrue(loop, loop.contains("\"statusCode\":307"))
            // The host's OkHttp client is also checked to use HostnameVerifierImpl.
            assertTrue(screen.activity.getHost().finContext.okHttpUtil.getOkHttpClient().hostnameVerifier() is HostnameVerifierImpl)
        }
    }

    /** The JSON answer inside the program's callback script. */
    private fun answer(script: String?): JSONObject {
        // A null script becomes empty, so it, like a script without braces, makes substring throw.
        val text = script.orEmpty()
        // The JSON spans the first '{' to the last '}' inclusive, so a script like
        // cb("id",{"a":{"b":1}}) yields {"a":{"b":1}}, nested braces included.
        return JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1))
    }

    @Test
    fun requestHeadersCookiesArraybufferAndTimeout() {
        AppletScreen().use { screen ->
            val got = answer(screen.call("request", JSONObject().put("url", "$base/h").put("header", JSONObject().put("X-A", "v"))
                .put("responseType", "arraybuffer")))
            val header = got.getJSONObject("header")
            // The echoed header is found by a case-insensitive key match, so the test does not
            // depend on how the program cases header names.
            assertEquals("v", header.keys().asSequence().first { it.equals("X-Echo", true) }.let(header::getString))
            assertTrue(got.toString(), got.getJSONArray("cookies").toString().contains("s=1"))
            // "GET " is the server's echo; the program must hand it back Base64 encoded without
            // line breaks.
            assertEquals(Base64.encodeToString("GET ".toByteArray(), Base64.NO_WRAP), got.getString("data"))
            // A 300 ms timeout against /slow's 5 s sleep must fail with "time out" rather than
            // wait for the answer.
            val late = screen.call("request", JSONObject().put("url", "$base/slow").put("timeout", 300))!!
            assertTrue(late, late.contains("request:fail time out"))
        }
    }

    /** The answer to [event]: the task's own events (headers, progress) may be evaluated before it. */
    private fun AppletScreen.answerTo(event: String, params: JSONObject): JSONObject {
        // Clearing first means await only finds the callback of this call, never one left from an
        // earlier call.
        ScriptLogWebView.scripts.clear()
        call(event, params)
        return answer(await("invokeCallbackHandler("))
    }

    @Test
    fun downloadFileToTempAndToAUserPathAndRefusesOtherPaths() {
        AppletScreen().use { screen ->
            val temp = screen.answerTo("downloadFile", JSONObject().put("url", "$base/d"))
            assertEquals(200, temp.getInt("statusCode"))
            val file = JSONObject().put("filePath", temp.getString("tempFilePath")).put("encoding", "utf8")
            // The downloaded file holds the server's echo of a GET.
            assertEquals("GET ", JSONObject(screen.call("readFileSync", file)!!).getString("data"))
            // With a user path the answer names that same path, and its content is read back from
            // it.
            val usr = screen.answerTo("downloadFile", JSONObject().put("url", "$base/d").put("filePath", "finfile://usr/d.txt"))
            assertEquals("finfile://usr/d.txt", usr.getString("filePath"))
            assertEquals("GET ", JSONObject(screen.call("readFileSync", file.put("filePath", "finfile://usr/d.txt"))!!).getString("data"))
            // The temp dir and a ".." path that climbs out of usr must both be refused before any
            // download.
            for (path in listOf("finfile://tmp/d.txt", "finfile://usr/../d.txt")) {
                val refused = screen.call("downloadFile", JSONObject().put("url", "$base/d").put("filePath", path))!!
                assertTrue(refused, refused.contains("downloadFile:fail permission denied"))
            }
        }
    }

    @Test
    fun uploadFileSendsTheFileAndFormAsMultipart() {
        AppletScreen().use { screen ->
            screen.call("writeFile", JSONObject().put("filePath", "finfile://usr/u.txt").put("data", "payload").put("encoding", "utf8"))
            // The server echoes the whole multipart body, so data holds everything the program
            // sent.
            val sent = screen.answerTo("uploadFile", JSONObject().put("url", "$base/u").put("filePath", "finfile://usr/u.txt")
                .put("name", "file").put("formData", JSONObject().put("k", "v")))
            val body = sent.getString("data")
            // The file part must carry name "file", the file's own name and its content.
            assertTrue(body, body.startsWith("POST ") && body.contains("name=\"file\"; filename=\"u.txt\"") && body.contains("payload"))
            // The form field k must appear as its own part, its value framed by CRLFs.
            assertTrue(body, body.contains("name=\"k\"") && body.contains("\r\nv\r\n"))
            // A missing source file fails before anything is sent.
            val missing = screen.call("uploadFile", JSONObject().put("url", "$base/u").put("filePath", "finfile://usr/none").put("name", "f"))!!
            assertTrue(missing, missing.contains("uploadFile:fail file not exist"))
        }
    }

    @Test
    fun backgroundFetchTokenIsKeptAndDataNeedsAKnownType() {
        AppletScreen().use { screen ->
            assertTrue(screen.call("getBackgroundFetchToken")!!.contains("getBackgroundFetchToken:fail token not found"))
            screen.call("setBackgroundFetchToken", JSONObject().put("token", "t-1"))
            assertEquals("t-1", answer(screen.call("getBackgroundFetchToken")).getString("token"))
            // An unknown fetchType is refused, while the known type "periodic" fails only because
            // nothing was fetched.
            assertTrue(screen.call("getBackgroundFetchData", JSONObject().put("fetchType", "x"))!!.contains("invalid fetchType"))
            assertTrue(screen.call("getBackgroundFetchData", JSONObject().put("fetchType", "periodic"))!!.contains("data not found"))
        }
    }

    @Test
    fun preFetchUrlOfTheAppletIsFetchedOnceAtEachLaunchAndAnsweredAsPreData() {
        // The applet's data carries a preFetchUrl pointing at /pre on the local server.
        val data = storeData("applets/YOUR_APPLET_ID/applet.json") { put("preFetchUrl", "$base/pre") }
        // The first launch is from the store, the second from the cache, with a token stored.
        for (launch in 1..2) AppletScreen(data = data).use { screen ->
            var pre = ""
            // Up to 20 tries, each followed by idle; once pre holds fetchedData the remaining
            // rounds do nothing, keeping that answer.
            repeat(20) { if (!pre.contains("fetchedData")) pre = screen.call("getBackgroundFetchData", JSONObject().put("fetchType", "pre"))!!.also { screen.idle() } }
            // The fetched data is the server's echo of a GET, as /pre is requested with GET.
            assertEquals("GET ", answer(pre).getString("fetchedData"))
            // The extra idle gives a second, unwanted fetch time to show up before counting.
            screen.idle(2)
            // preQueries spans both launches, so one fetch per launch gives 1 after the first and
            // 2 after the second.
            assertEquals(preQueries.toString(), launch, preQueries.size)
            // The token only appears in the second launch's query, since it is stored at the end
            // of the first.
            assertEquals(launch == 2, preQueries.last().contains("token=t-1"))
            // Set after the checks, so it can only affect the next launch.
            screen.call("setBackgroundFetchToken", JSONObject().put("token", "t-1"))
        }
    }

    @Test
    fun localIpAddressIsTheWifiAddress() {
        AppletScreen().use { screen ->
            val wifi = screen.activity.applicationContext.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager
            // Robolectric's WifiInfo is given a fixed address and installed as the WifiManager's
            // connection info, which the program must report as localip.
            val info = org.robolectric.shadows.ShadowWifiInfo.newInstance()
            org.robolectric.Shadows.shadowOf(info).setInetAddress(InetAddress.getByName("192.168.7.23"))
            org.robolectric.Shadows.shadowOf(wifi).setConnectionInfo(info)
            assertEquals("192.168.7.23", answer(screen.call("getLocalIPAddress")).getString("localip"))
        }
    }

    @Test
    fun requestWithoutAHostIsRefusedAndAbortedTaskFails() {
        AppletScreen().use { screen ->
            val refused = screen.call("request", JSONObject().put("url", "http:///a"))!!
            assertTrue(refused, refused.contains("request:fail url not in domain list, INVALID_URL"))
            // The slow request gets taskId t1 so taskAbort can name it while it is still waiting
            // on the 5 s sleep.
            screen.call("request", JSONObject().put("url", "$base/slow").put("taskId", "t1"))
            screen.call("taskAbort", JSONObject().put("taskId", "t1").put("type", "request"))
            // The abort must show up as a request failure with "abort".
            assertTrue(screen.await("request:fail abort").isNotEmpty())
        }
    }

    @Test
    fun webSocketEchoesAndRefusesAnHttpUrl() {
        // A backlog of 1 is enough for the single connection this echo serves.
        val echo = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The thread is a daemon so it never keeps the JVM alive, for instance if accept is still
        // waiting when the test ends.
        thread(isDaemon = true) { echo.accept().use { serveEcho(it) } }
        AppletScreen().use { screen ->
            val refused = screen.call("createSocketTask", JSONObject().put("url", "http://127.0.0.1:${echo.localPort}").put("socketId", "s0"))!!
            // An http URL is refused for a socket task, and the error names the scheme.
            assertTrue(refused, refused.contains("createSocketTask:fail url not in domain list, http:"))
            screen.call("createSocketTask", JSONObject().put("url", "ws://127.0.0.1:${echo.localPort}").put("socketId", "s1"))
            // Messages are only sent after the open event is seen.
            screen.await("\"state\":\"open\"")
            screen.call("sendSocketMessage", JSONObject().put("socketId", "s1").put("data", "ping"))
            val message = screen.await("\"state\":\"message\"")
            assertTrue(message, message.contains("\"data\":\"ping\""))
            // With isBase64 the data goes as a binary frame; the echo must come back flagged
            // isBuffer with the same Base64 text.
            screen.call("sendSocketMessage", JSONObject().put("socketId", "s1").put("data", "AQI=").put("isBase64", true))
            assertTrue(screen.await("\"isBuffer\":true").contains("\"data\":\"AQI=\""))
            // Close code 1001 is refused with "invalid code", while 3001 below goes through.
            val badCode = screen.call("closeSocket", JSONObject().put("socketId", "s1").put("code", 1001))!!
            assertTrue(badCode, badCode.contains("invalid code"))
            screen.call("closeSocket", JSONObject().put("socketId", "s1").put("code", 3001).put("reason", "bye"))
            // The server echoes the close frame's payload, so the close event must carry the code
            // and reason that were sent.
            val closed = screen.await("\"state\":\"close\"")
            assertTrue(closed, closed.contains("\"code\":3001") && closed.contains("\"reason\":\"bye\""))
        }
        // The listening socket is closed only after the screen is done with it.
        echo.close()
    }

    @Test
    fun udpSendsAndReceivesOnLoopback() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { peer ->
            AppletScreen().use { screen ->
                screen.call("createUDPSocket", JSONObject().put("socketId", "u1"))
                // Binding without a port reports the chosen one, which the peer's reply is sent
                // to.
                val port = JSONObject(screen.call("bindUDPPort", JSONObject().put("socketId", "u1"))!!).getInt("port")
                // The message is Base64 of "hi"; the peer must receive the decoded bytes.
                val sent = screen.call("sendUDPMessage", JSONObject().put("socketId", "u1").put("address", "127.0.0.1")
                    .put("port", peer.localPort).put("message", Base64.encodeToString("hi".toByteArray(), Base64.NO_WRAP)))!!
                assertTrue(sent, sent.contains("sendUDPMessage:ok"))
                // A message that is not valid Base64 must fail instead of being sent.
                val notBase64 = screen.call("sendUDPMessage", JSONObject().put("socketId", "u1").put("address", "127.0.0.1")
                    .put("port", peer.localPort).put("message", "x"))!!
                assertTrue(notBase64, notBase64.contains("sendUDPMessage:fail"))
                val packet = DatagramPacket(ByteArray(16), 16)
                // A 3 s receive timeout makes a lost datagram fail the test instead of hanging it.
                peer.soTimeout = 3000
                peer.receive(packet)
                assertEquals("hi", String(packet.data, 0, packet.length))
                // The peer's datagram to the bound port must reach the script as onUDPMessage for
                // socket u1.
                peer.send(DatagramPacket("yo".toByteArray(), 2, InetAddress.getLoopbackAddress(), port))
                val event = screen.await("onUDPMessage")
                assertTrue(event, event.contains("\"socketId\":\"u1\""))
            }
        }
    }

    /** No TCP peer other than this machine can be made here: the loopback address is refused. */
    @Test
    fun tcpRefusesLoopback() {
        // The peer listens on a free port, yet the connect must fail on the address check before
        // any connection is made.
        ServerSocket(0).use { peer ->
            AppletScreen().use { screen ->
                screen.call("createTCPSocket", JSONObject().put("socketId", "t1"))
                screen.call("connectTCPSocket", JSONObject().put("socketId", "t1").put("address", "127.0.0.1").put("port", peer.localPort))
                assertTrue(screen.await("onTCPEvent").contains("connect fail: invalid address 127.0.0.1"))
            }
        }
    }

    @Test
    fun netDiskUploadsALargeFileInSlices() {
        AppletScreen().use { screen ->
            val file = java.io.File.createTempFile("large", ".bin").apply { writeBytes(ByteArray(2 * 1024 * 1024 + 10) { it.toByte() }) }
            var path: String? = null
            // Both outcomes set path, so the wait below ends on either, and an error shows up as
            // the assertion message.
            com.syvonix.lib.applet.netdisk.NetDiskManager.instance.uploadFile(screen.activity, screen.activity.getHost().finStoreConfig, file,
                object : com.syvonix.lib.applet.modules.callback.FinSimpleCallback<com.syvonix.lib.applet.netdisk.NetDiskUploadResponse>() {
                    override fun onSuccess(result: com.syvonix.lib.applet.netdisk.NetDiskUploadResponse) { path = result.path }
                    override fun onError(code: Int, error: String) { path = "error $code $error" }
                })
            // At most 30 idles, skipped once path is set.
            repeat(30) { if (path == null) screen.idle() }
            // The screen's server recorded three requests to runtime/netdisk/upload for this one
            // file.
            assertEquals(3, screen.server.getRecords("runtime/netdisk/upload").size)
            // The MD5 of the whole file as lower-case hex, two digits per byte.
            val md5 = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            // A path that is still null or an error text fails here with that text as the message.
            assertTrue(path, path!!.endsWith("/$md5"))
        }
    }

    /** A WebSocket server of one connection that sends every text, binary and close frame back. */
    private fun serveEcho(socket: java.net.Socket) {
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        val head = StringBuilder()
        // The handshake is read one byte at a time up to the blank line, so no frame bytes are
        // consumed with it.
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
        // The key is matched case-insensitively and trimmed of spaces.
        val key = Regex("Sec-WebSocket-Key: (.*)\r\n", RegexOption.IGNORE_CASE).find(head)!!.groupValues[1].trim()
        // The accept value is Base64 of the SHA-1 of the key plus the fixed GUID the WebSocket
        // handshake defines.
        val accept = java.util.Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        while (true) {
            // The low nibble of the first byte is the opcode; end of stream (-1) ends the loop.
            val opcode = input.read().takeIf { it >= 0 }?.and(0x0f) ?: return
            // The top bit, the mask flag, is dropped; a 4-byte "ping" frame from the client has
            // second byte 0x84, giving length 4.
            val len = input.read() and 0x7f   // short frames only
            // Client frames are masked, so four mask bytes always follow the length.
            val mask = ByteArray(4).also { input.read(it) }
            // Each payload byte is unmasked by XOR with mask byte i mod 4.
            val payload = ByteArray(len) { (input.read() xor mask[it % 4].toInt()).toByte() }
            // A close frame (opcode 8) goes back unmasked as 0x88 with the same payload, its code
            // and reason, and then the connection ends.
            if (opcode == 8) return out.write(byteArrayOf(0x88.toByte(), len.toByte()) + payload)
            // Text (1) and binary (2) frames go back unmasked with FIN set; any other opcode gets
            // no reply.
            if (opcode == 1 || opcode == 2) out.write(byteArrayOf((0x80 or opcode).toByte(), len.toByte()) + payload)
        }
    }
}
