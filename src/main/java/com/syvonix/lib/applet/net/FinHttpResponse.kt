/*
 * Exposes an OkHttp Response body as a stream or a string, returning null when there is no body.
 */
package com.syvonix.lib.applet.net

import okhttp3.Response

import java.io.InputStream

/**
 * An OkHttp body can be read only once, so use either stream() or string(), not both.
 */
class FinHttpResponse(private val response: Response) {

    /**
     * InputStream
     */
    fun stream(): InputStream? = response.body()?.byteStream()


    /**
     * String
     */
    fun string(): String? = response.body()?.string()

}
