package com.syvonix.lib.applet.net

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Builds one request of [FinHttpManager.createRequest]: url, headers and a body (text, or form
 * parts with files), then sends it through the manager; the outcome goes to the given callbacks.
 */
class FinHttpRequest(private val manager: FinHttpManager) {

    private var url: String = ""
    private var method: String = "GET"
    private val headers = Headers.Builder()
    private var body: RequestBody? = null
    private var client: OkHttpClient? = null
    private var failureCallback: FinHttpFailureCallback? = null
    private var responseCallback: FinHttpResponseCallback? = null

    fun url(url: String) = apply { this.url = url }

    fun header(name: String, value: String) = apply { headers.add(name, value) }

    /** A client of the caller's own instead of the manager's. */
    fun client(client: OkHttpClient) = apply { this.client = client }

    fun get() = apply {
        method = "GET"
        body = null
    }

    /** POSTs [content] with the media type [contentType] (e.g. "application/json"). */
    fun post(content: String, contentType: String) = apply {
        method = "POST"
        body = RequestBody.create(MediaType.parse(contentType), content)
    }

    /** POSTs a multipart form of the text [params] and the [files]. */
    fun post(params: Map<String, String>, files: List<FinHttpMultipartBody>) = apply {
        method = "POST"
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        params.forEach { (name, value) -> builder.addFormDataPart(name, value) }
        files.forEach {
            builder.addFormDataPart(
                it.name,
                it.fileName ?: it.file.name,
                RequestBody.create(MediaType.parse("application/octet-stream"), it.file)
            )
        }
        body = builder.build()
    }

    fun onFailure(callback: FinHttpFailureCallback) = apply { failureCallback = callback }

    fun onResponse(callback: FinHttpResponseCallback) = apply { responseCallback = callback }

    /** Sends the request; the call can be cancelled through the result. */
    fun request(): FinHttpCall {
        val okHttpRequest = Request.Builder()
            .url(url)
            .headers(headers.build())
            .method(method, body)
            .build()
        return FinHttpCall(manager.request(client, okHttpRequest, failureCallback, responseCallback))
    }
}
