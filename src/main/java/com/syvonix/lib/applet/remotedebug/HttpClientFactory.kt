/*
 * Builds the OkHttp client for debug traffic with 10-second connect, read and write timeouts.
 */
package com.syvonix.lib.applet.remotedebug

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 *  @Description 远程调试-OkHttpClient配置
 **/
internal object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

}
