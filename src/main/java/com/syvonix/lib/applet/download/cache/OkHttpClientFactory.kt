package com.syvonix.lib.applet.download.cache

import com.syvonix.lib.applet.f.c.x
import java.util.concurrent.TimeUnit

internal class OkHttpClientFactory private constructor() : () -> x {

    companion object {
        @JvmField
        val instance = OkHttpClientFactory()
    }

    override fun invoke(): x {
        return x.b()
            .a(100, TimeUnit.SECONDS)
            .c(100, TimeUnit.SECONDS)
            .d(100, TimeUnit.SECONDS)
            .a()
    }


}
