/*
 * Collects timing, size, address and protocol details for one network call through callbacks
 * overridden from EventListener, then turns them into a map of metrics. Each callback either stamps
 * System.currentTimeMillis into a field or stores a count, so the values follow the order in which
 * the callbacks fire, and a later callback overwrites an earlier value. getTimingMetrics reads all
 * the fields at once and adds the current network type and two throughput figures derived from the
 * stored times and bytes. Stages that never fired report 0.
 */
package com.syvonix.lib.applet.api.download

import android.content.Context
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

internal class ProgressTracker : EventListener() {

    /**
     * Shares one timestamp with domainLookupStartTime and requestStartTime; the first two stay 0 if
     * that callback never fires, while requestStartTime keeps the call start time.
     */
    private var fetchStartTime: Long = 0

    private var domainLookupStartTime : Long = 0
    private var domainLookupEndTime : Long = 0

    private var connectStartTime = 0L
    private var connectEndTime = 0L

    private var sslConnectStartTime = 0L
    private var sslConnectEndTime = 0L

    private var requestStartTime: Long = 0
    private var requestEndTime: Long = 0

    private var responseStartTime: Long = 0
    private var responseEndTime: Long = 0

    /**
     * Set when the first response bytes arrive: first bytes at 1250 ms after a lookup that started
     * at 1000 ms give 250.
     */
    private var rttEstimate = 0L

    private var port = 0

    /**
     * Nothing in this class assigns it, so the metric map always reports false.
     */
    private var socketReused = false

    private var requestHeaderBytes = 0L
    private var requestBodyBytes = 0L

    private var responseHeaderBytes = 0L
    private var responseBodyBytes = 0L

    /**
     * Stays empty when the socket address has no resolved address.
     */
    private var peerIp = ""

    private var protocol = "unknown"

    // Domain lookup begins: also marks the start of the fetch and of the request
    override fun dnsStart(call: Call, domainName: String) {
        domainLookupStartTime = System.currentTimeMillis()
        fetchStartTime = domainLookupStartTime
        requestStartTime = domainLookupStartTime
    }

    // Domain lookup finished
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        domainLookupEndTime = System.currentTimeMillis()
    }

    // Connection begins: remembers the peer address and port
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectStartTime = System.currentTimeMillis()
        peerIp = inetSocketAddress.address?.hostAddress ?: ""
        port = inetSocketAddress.port
    }

    // Secure connection begins
    override fun secureConnectStart(call: Call) {
        sslConnectStartTime = System.currentTimeMillis()
    }

    // Secure connection finished
    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        sslConnectEndTime = System.currentTimeMillis()
    }

    // Connection finished: remembers the negotiated protocol
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        connectEndTime = System.currentTimeMillis()
        this.protocol = protocol?.toString() ?: "unknown"
    }

    // Request headers sent
    override fun requestHeadersEnd(call: Call?, request: Request?) {
        // The count is only replaced when the whole chain yields a value; otherwise the previous
        // figure, initially 0, remains.
        request?.headers()?.byteCount()?.let {
            requestHeaderBytes = it
        }
    }

    // Request body sent
    override fun requestBodyEnd(call: Call, byteCount: Long) {
        requestBodyBytes = byteCount
    }

    override fun callEnd(call: Call) {
    }

    override fun callStart(call: Call) {
        requestStartTime = System.currentTimeMillis()
    }

    // First response bytes arrive: round trip measured from the request start
    override fun responseHeadersStart(call: Call) {
        responseStartTime = System.currentTimeMillis()
        rttEstimate = responseStartTime - requestStartTime
    }

    // Response headers received
    override fun responseHeadersEnd(call: Call, response: Response) {
        responseHeaderBytes = response.headers().byteCount()
    }

    // Response body received
    override fun responseBodyEnd(call: Call, byteCount: Long) {
        // Both end times take the same stamp, so requestEnd and responseEnd in the metrics are
        // always equal.
        requestEndTime = System.currentTimeMillis()
        responseEndTime = requestEndTime
        responseBodyBytes = byteCount
    }

    override fun responseBodyStart(call: Call) {
    }

    private fun getNetworkType(context: Context): Int {
        // A null result counts as "none" and maps to 1; any string not listed maps to 6.
        val netType = NetworkStatusUtils.getNetworkType(context) ?: "none"
        return when (netType) {
            "unknown" -> 0
            "none" -> 1
            "2g" -> 3
            "3g" -> 4
            "4g" -> 5
            else -> 6
        }
    }

    fun getTimingMetrics(context: Context): Map<String, Any> {
        // The three rtt keys carry the same value, and the sent and received byte counts are each
        // header plus body.
        return mapOf<String, Any>(
            "fetchStart" to fetchStartTime,
            "domainLookUpStart" to domainLookupStartTime,
            "domainLookUpEnd" to domainLookupEndTime,
            "connectStart" to connectStartTime,
            "connectEnd" to connectEndTime,
            "SSLconnectionStart" to sslConnectStartTime,
            "SSLconnectionEnd" to sslConnectEndTime,
            "requestStart" to requestStartTime,
            "requestEnd" to requestEndTime,
            "responseStart" to responseStartTime,
            "responseEnd" to responseEndTime,
            "rtt" to rttEstimate,
            "estimate_nettype" to getNetworkType(context),
            "httpRttEstimate" to rttEstimate,
            "transportRttEstimate" to rttEstimate,
            "downstreamThroughputKbpsEstimate" to getDownloadThroughput(),
            "throughputKbps" to getThroughput(),
            "peerIP" to peerIp,
            "port" to port,
            "socketReused" to socketReused,
            "sendBytesCount" to requestHeaderBytes + requestBodyBytes,
            "receivedBytedCount" to responseHeaderBytes + responseBodyBytes,
            "protocol" to protocol,
            "usingHighPerformanceMode" to false
        )
    }

    private fun getDownloadThroughput(): Long {
        // Kilobits per second over the response window: 51200 bytes received in 2000 ms give
        // 409600 bits, then 400 kb by integer division, then 200. A window that is not positive
        // gives 0.
        val timeConsumeSecond = (responseEndTime - responseStartTime) / 1000.0
        if (timeConsumeSecond <= 0) return 0
        val downloadBytes = responseHeaderBytes + responseBodyBytes
        val downloadBits = downloadBytes * 8
        val downloadKb = downloadBits / 1024
        return (downloadKb / timeConsumeSecond).toLong()
    }

    private fun getThroughput(): Long {
        // Uses the window from request start to response end and counts sent bytes too: 1024 sent
        // plus 51200 received is 52224 bytes, or 408 kb, which over 2.5 s gives 163.
        val timeConsumeSecond = (responseEndTime - requestStartTime) / 1000.0
        if (timeConsumeSecond <= 0) return 0
        val uploadBytes = requestHeaderBytes + requestBodyBytes
        val downloadBytes = responseHeaderBytes + responseBodyBytes
        val totalBytes = uploadBytes + downloadBytes
        val totalBits = totalBytes * 8
        val totalKb = totalBits / 1024
        return (totalKb / timeConsumeSecond).toLong()
    }

}
