/*
 * Follows redirects by re-issuing the request to each Location target, until a non-redirect
 * response arrives, no location can be resolved, or MAX_FOLLOW_UPS redirects have been followed.
 */
package com.syvonix.lib.applet.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 此拦截器用于处理 301、302等重定向的问题
 */
internal class RedirectInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var response = chain.proceed(request)
        var followUps = 0
        while (response.isRedirect && followUps++ < MAX_FOLLOW_UPS) {
            val location = response.header("Location")
            if (!location.isNullOrEmpty()) {
                // A relative Location is resolved against the URL of the request that produced
                // this response, so each hop builds on the previous one.
                val resolvedUrl = response.request().url().resolve(location)
                if (resolvedUrl != null) {
                    request = request.newBuilder().url(resolvedUrl.toString()).build()
                    response.close()
                    response = chain.proceed(request)
                    continue
                }
            }
            // 无法得到重定向地址时直接返回当前响应
            break
        }
        return response
    }

    private companion object {
        /** As many redirects as OkHttp itself follows; after them the last redirect is returned. */
        const val MAX_FOLLOW_UPS = 20
    }
}
