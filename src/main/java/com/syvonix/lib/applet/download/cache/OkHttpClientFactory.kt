/*
 * Supplies one shared factory, callable as a function, that builds OkHttp clients with 100-second
 * connect, read and write timeouts.
 */
package com.syvonix.lib.applet.download.cache

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal class OkHttpClientFactory private constructor() : () -> OkHttpClient {

    companion object {
        @JvmField
        val instance = OkHttpClientFactory()
    }

    /**
     * Each call builds a new client rather than returning a cached one.
     */
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .build()
    }


}
