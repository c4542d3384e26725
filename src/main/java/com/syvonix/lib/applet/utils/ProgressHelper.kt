/*
 * Wraps each response body of an OkHttp client so a listener hears byte counts while the body is
 * read. The network interceptor swaps in a ProgressResponseBody, whose lazily built buffered
 * source reads through a counting ForwardingSource. Progress is reported only as the caller
 * consumes the body, not when the response arrives.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

object ProgressHelper {

    /**
     * Adds a network interceptor that reports to [listener] as each response body is read.
     */
    fun addProgressListener(builder: OkHttpClient.Builder, listener: ProgressListener): OkHttpClient.Builder {
        return builder.addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // A response without a body passes through unchanged, so the listener hears nothing
            // for it.
            val body = response.body() ?: return@addNetworkInterceptor response
            response.newBuilder().body(ProgressResponseBody(body, listener)).build()
        }
    }

    private class ProgressResponseBody(
        private val body: ResponseBody,
        private val listener: ProgressListener
    ) : ResponseBody() {

        /**
         * Built once, so every call to source() returns the same buffered source and the running
         * total is never reset.
         */
        private val bufferedSource: BufferedSource by lazy { Okio.buffer(progressSource(body.source())) }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = bufferedSource

        private fun progressSource(source: Source): Source = object : ForwardingSource(source) {
            private var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                if (bytesRead != -1L) {
                    totalBytesRead += bytesRead
                }
                // Reports on every read, including the final -1 one, which repeats the total with
                // done true. For example, a 100-byte body read as 60 then 40 gives (60,100,false),
                // (100,100,false), (100,100,true); contentLength is -1 when the length is unknown.
                listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1L)
                return bytesRead
            }
        }
    }
}
