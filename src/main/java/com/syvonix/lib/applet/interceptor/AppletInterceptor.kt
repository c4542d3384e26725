package com.syvonix.lib.applet.interceptor

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.AppInfoUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Marks requests made for a running applet as its own: a request without a Referer gets the
 * applet's (see [AppInfoUtils.getReferer]).
 */
class AppletInterceptor(private val host: Host) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val referer = AppInfoUtils.getReferer(host.finAppInfo)
        if (referer.isEmpty() || request.header("Referer") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Referer", referer).build())
    }
}
