/*
 * Points the store API at another server, for runs and tests on this machine. When the system
 * property applet.store.server is set (for example -Dapplet.store.server=http://127.0.0.1:8080),
 * every request whose path lies under /api/v1/mop/ or /api/v2/mop/ (the store API, its reports,
 * short links and the downloads the store hands out there) goes to that server instead, with its
 * path and query kept; the api server named in the store config is then never called. Without the
 * property requests pass untouched.
 */
package com.syvonix.lib.applet.network

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

internal class StoreServerInterceptor : Interceptor {

    companion object {
        const val PROPERTY = "applet.store.server"

        /** The url moved to the server the property names, or null when it stays as it is. */
        @JvmStatic
        fun redirect(url: HttpUrl): HttpUrl? {
            val server = System.getProperty(PROPERTY)
            if (server.isNullOrBlank()) {
                return null
            }
            val path = url.encodedPath()
            if (!path.contains("/api/v1/mop/") && !path.contains("/api/v2/mop/")) {
                return null
            }
            val target = HttpUrl.parse(server) ?: return null
            return url.newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build()
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = redirect(request.url()) ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
