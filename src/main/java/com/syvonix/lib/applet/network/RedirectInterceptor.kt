/*
 * Follows redirects by re-issuing the request to each Location target, until a non-redirect
 * response arrives or no location can be resolved.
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
        while (response.isRedirect) {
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
}
