/*
 * Adapts store API requests using a JSON store configuration carried in the
 * fin-applet-store-config-json request header. intercept parses that header with Gson and adds
 * applet headers, either the defaults or those built from the config's sdkKey, fingerprint and
 * cryptType. When the config names a server, the URL prefix before the mop API segment is swapped
 * for it. The lang value from LocaleUtil is applied last on every path.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addAppletHeaders
import com.syvonix.lib.applet.utils.LocaleUtil

class StoreConfigInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        var requestBuilder = oldRequest.newBuilder()

        val storeConfigJson = oldRequest.header("fin-applet-store-config-json")
        // A missing header or malformed JSON leaves storeConfig null, which selects the
        // default-header branch.
        val storeConfig = try {
            gSon.fromJson(storeConfigJson, FinStoreConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        requestBuilder.removeHeader("fin-applet-store-config-json")

        if (storeConfig == null) {
            requestBuilder = requestBuilder.addAppletHeaders()
        } else {
            val oldPath = oldRequest.url().encodedPath()
            // Only the private APM report path targets apmServer; every other path goes to
            // apiServer.
            val server = if (oldPath.contains("runtime/data-report/apm/private")) {
                storeConfig.apmServer
            } else {
                storeConfig.apiServer
            }
            if (server.isNullOrEmpty()) {
                requestBuilder = requestBuilder.addAppletHeaders(
                    storeConfig.sdkKey,
                    storeConfig.fingerprint,
                    storeConfig.cryptType
                )
            } else {
                val url = oldRequest.url().toString()
                // Takes the text before /api/v1/mop/, or else before /api/v2/mop/, and replaces it
                // with server, so the path is kept. If neither segment occurs, oldUrl is the whole
                // URL and the result is just server.
                val oldUrl = url.substringBefore("/api/v1/mop/", url.substringBefore("/api/v2/mop/"))
                val newUrl = HttpUrl.parse(url.replace(oldUrl, server))
                requestBuilder.addAppletHeaders(
                    storeConfig.sdkKey,
                    storeConfig.fingerprint,
                    storeConfig.cryptType
                )
                // 再设置新的 url 进去
                newUrl?.let { requestBuilder.url(it) }
            }
        }
        val request = requestBuilder.addHeader("lang", LocaleUtil.getLang()).build()
        return chain.proceed(request)
    }

}
