package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.network.RedirectInterceptor
import com.syvonix.lib.applet.network.StoreServerInterceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/**
 * In debug mode every request and response is logged with its headers and body.
 */
fun OkHttpClient.Builder.applyDebugMode(isDebugMode: Boolean): OkHttpClient.Builder {
    if (isDebugMode) {
        addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
    }
    return this
}

/**
 * The settings every SDK client shares: redirects that OkHttp itself does not follow are followed by
 * RedirectInterceptor; store API requests go to the server of the applet.store.server property
 * when it is set (StoreServerInterceptor), redirect targets included.
 */
fun OkHttpClient.Builder.applyDefaultConfig(): OkHttpClient.Builder {
    return addInterceptor(RedirectInterceptor()).addInterceptor(StoreServerInterceptor())
}

object AppletRequestHelper {

    fun configure(builder: OkHttpClient.Builder) {
        builder.applyDefaultConfig()
    }

    /**
     * For configs that ask to ignore certificate checks: any server certificate and any host name
     * are accepted.
     */
    fun ignoreCertAuth(builder: OkHttpClient.Builder) {
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustManager), SecureRandom())
        builder.sslSocketFactory(sslContext.socketFactory, trustManager)
        builder.hostnameVerifier { _, _ -> true }
    }
}
