/*
 * Compresses request bodies with gzip only when the caller has already set Content-Encoding to
 * gzip; all other requests pass untouched. GzipRequestBody streams the original body through an
 * Okio GzipSink. That stream is written once into a Buffer held by BufferedRequestBody, so the
 * compressed bytes can be written again. The compression therefore runs eagerly inside intercept,
 * before the request proceeds.
 */
package com.syvonix.lib.applet.network

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

internal class GzipRequestInterceptor : Interceptor {
    companion object {
        private const val GZIP = "gzip"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val contentEncoding = originalRequest.header("Content-Encoding")
        val originalRequestBody = originalRequest.body()

        // The header match is exact and case-sensitive, so values such as GZIP or "gzip, deflate"
        // leave the body as it is.
        return if (null == originalRequestBody || GZIP != contentEncoding) {
            chain.proceed(originalRequest)
        } else {
            val compressedRequest = originalRequest.newBuilder()
                .method(originalRequest.method(), bufferBody(gzipBody(originalRequestBody)))
                .build()
            chain.proceed(compressedRequest)
        }
    }

    /**
     * @description   Gzip
     * @param body
     * @return RequestBody
     */
    private fun gzipBody(body: RequestBody?): RequestBody {
        return GzipRequestBody(body)
    }

    private class GzipRequestBody(private val body: RequestBody?) : RequestBody() {
        override fun contentType(): MediaType? {
            return body?.contentType()
        }

        override fun contentLength(): Long {
            return -1 // We don't know the compressed length in advance!
        }

        override fun writeTo(sink: BufferedSink) {
            val gzipSink = Okio.buffer(GzipSink(sink))
            body?.writeTo(gzipSink)
            // Closing the GzipSink is what writes the gzip trailer; skipping it would leave the
            // stream incomplete.
            gzipSink.close()
        }
    }

    /**
     * @description   用于解决body 多次调用问题
     * @param body
     * @return RequestBody
     */
    private fun bufferBody(body: RequestBody): RequestBody {
        val buffer = Buffer()
        // The whole compressed body is produced and held in memory here, before the request is
        // sent.
        body.writeTo(buffer)
        return BufferedRequestBody(body, buffer)
    }

    private class BufferedRequestBody(private val body: RequestBody, private val buffer: Buffer) : RequestBody() {
        override fun contentType(): MediaType? {
            return body.contentType()
        }

        override fun contentLength(): Long {
            return buffer.size()
        }

        override fun writeTo(sink: BufferedSink) {
            sink.write(buffer.snapshot())
        }
    }
}
