/*
 * Lazily builds and caches two Retrofit instances, one with the /api/v1/mop/ base path and one
 * with /api/v2/mop/. Both share the same OkHttp setup, which is handed StoreConfigInterceptor and
 * then GzipRequestInterceptor. The getters use double-checked locking on one lock over volatile
 * fields, and reset clears both so the next call rebuilds from the current app config. That config
 * comes from FinAppEnv in the applet process and from FinAppClient elsewhere. A scope is asked for
 * with the key of the store it serves (scopeKey, the first store's api server); the Retrofits are
 * rebuilt when the key changes.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.applyDebugMode
import com.syvonix.lib.applet.modules.ext.applyDefaultConfig
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty
import java.util.concurrent.TimeUnit

internal object ServiceLocator {
    @Volatile
    private var v1Retrofit: Retrofit? = null
    @Volatile
    private var v2Retrofit: Retrofit? = null

    @Volatile
    private var builtKey: String? = null

    private val lock: Any = Any()

    /** The key of the current store scope: the api server of the first configured store. */
    val scopeKey: String
        get() = resolveAppConfig()?.finStoreConfigs?.firstOrNull()?.apiServer.orEmpty()

    /** The /api/v1/mop/ scope: plain store calls. */
    fun appScope(key: String): Scope = Scope(getV1Retrofit(key))

    /** The /api/v2/mop/ scope: the encrypted store calls. */
    fun globalScope(key: String): Scope = Scope(getV2Retrofit(key))

    class Scope(private val retrofit: Retrofit) {
        fun <T> get(service: Class<T>): T = retrofit.create(service)
    }

    private fun checkKey(key: String) {
        if (builtKey != key) {
            synchronized(lock) {
                if (builtKey != key) {
                    v1Retrofit = null
                    v2Retrofit = null
                    builtKey = key
                }
            }
        }
    }

    private fun getV1Retrofit(key: String): Retrofit {
        checkKey(key)
        // Lock-free fast path; volatile makes an instance built by another thread visible here.
        v1Retrofit?.let { if (builtKey == key) return it }
        synchronized(lock) {
            // Rechecked under the lock so threads racing past the fast path build only one
            // instance.
            checkKey(key)
            if (v1Retrofit == null) {
                v1Retrofit = buildRetrofit(key, false)
            }
            return v1Retrofit!!
        }
    }

    private fun getV2Retrofit(key: String): Retrofit {
        checkKey(key)
        v2Retrofit?.let { if (builtKey == key) return it }
        synchronized(lock) {
            checkKey(key)
            if (v2Retrofit == null) {
                v2Retrofit = buildRetrofit(key, true)
            }
            return v2Retrofit!!
        }
    }

    private fun resolveAppConfig(): FinAppConfig? {
        return if (FinAppEnv.isAppletProcess) {
            FinAppEnv.finAppConfig
        } else {
            FinAppClient.finAppConfig
        }
    }

    @JvmStatic
    fun reset() {
        synchronized(lock) {
            v1Retrofit = null
            v2Retrofit = null
            builtKey = null
        }
    }

    private fun buildRetrofit(apiServer: String, isV2: Boolean): Retrofit {
        val okhttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(StoreConfigInterceptor())
            .addInterceptor(GzipRequestInterceptor())
            .applyDebugMode(resolveAppConfig()?.isDebugMode ?: false)
            .applyDefaultConfig()
            .build()

        return Retrofit.Builder()
            .client(okhttpClient)
            .baseUrl(apiServer.defaultIfEmpty("https://") +
                    if (isV2) "/api/v2/mop/" else "/api/v1/mop/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

}
