/*
 * Lazily builds and caches two Retrofit instances, one with the /api/v1/mop/ base path and one
 * with /api/v2/mop/. Both share the same OkHttp setup, which is handed StoreConfigInterceptor and
 * then GzipRequestInterceptor. The getters use double-checked locking on one lock over volatile
 * fields, and reset clears both so the next call rebuilds from the current app config. That config
 * comes from FinAppEnv in the applet process and from FinAppClient elsewhere.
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

    private val lock: Any = Any()

    private fun getV1Retrofit(): Retrofit {
        // Lock-free fast path; volatile makes an instance built by another thread visible here.
        v1Retrofit?.let { return it }
        synchronized(lock) {
            // Rechecked under the lock so threads racing past the fast path build only one
            // instance.
            if (v1Retrofit == null) {
                v1Retrofit = buildRetrofit(false)
            }
            return v1Retrofit!!
        }
    }

    private fun getV2Retrofit(): Retrofit {
        v2Retrofit?.let { return it }
        synchronized(lock) {
            if (v2Retrofit == null) {
                v2Retrofit = buildRetrofit(true)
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
        }
    }

    private fun buildRetrofit(isV2: Boolean): Retrofit {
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
            .baseUrl(resolveAppConfig()?.finStoreConfigs?.firstOrNull()?.apiServer.defaultIfEmpty("https://") +
                    if (isV2) "/api/v2/mop/" else "/api/v1/mop/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

}
