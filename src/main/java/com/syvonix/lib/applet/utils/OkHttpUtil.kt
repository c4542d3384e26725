package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.network.HostnameVerifierImpl
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The HTTP client of one applet: the SDK's shared client with the host app's network
 * configuration for requests applied.
 */
class OkHttpUtil(private val host: Host) {

    @get:JvmName("lazyOkHttpClient")
    private val okHttpClient: OkHttpClient by lazy {
        NetworkUtils.applyConfig(
            FinHttpManager.instance.getOkhttpClient().newBuilder(),
            host.finAppConfig,
            NetWorkAPI.Request
        ).hostnameVerifier(HostnameVerifierImpl(host)).build()
    }

    fun getOkHttpClient(): OkHttpClient = okHttpClient

    fun newCall(request: Request): Call = okHttpClient.newCall(request)

    fun enqueue(request: Request, callback: Callback) {
        newCall(request).enqueue(callback)
    }

    companion object {

        /**
         * The object's entries as strings; an empty map for null.
         */
        @JvmStatic
        fun jsonToMap(json: JSONObject?): Map<String, String> {
            val map = LinkedHashMap<String, String>()
            json?.keys()?.forEach { key -> map[key] = json.optString(key) }
            return map
        }
    }
}
