package com.syvonix.lib.applet.remotedebug

import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 *  @Description 远程调试-OkHttpClient配置
 **/
internal object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .d(10, TimeUnit.SECONDS)
            .c(10, TimeUnit.SECONDS)
            .a(10, TimeUnit.SECONDS)
            .b(20, TimeUnit.SECONDS)
            .build()
    }

}
