package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.externallib.okhttp3.Response

import java.io.InputStream

/**
 * The body is nullable, so both accessors return null when there is none.
 */
class FinHttpResponse(private val response: Response) {

    /**
     * InputStream
     */
    fun stream(): InputStream? = response.a()?.a()


    /**
     * String
     */
    fun string(): String? = response.a()?.r()

}
