package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.api.download.NetworkConfigHandlerHolder
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import okhttp3.Dns
import okhttp3.OkHttpClient

object NetworkUtils {

    /**
     * Applies the host app's network configuration (IAppletNetWorkConfigHandler named in the
     * config) to the builder when that handler takes [api]: its socket factory, proxy selector and
     * DNS lookup, falling back to the system DNS for names it does not resolve.
     */
    fun applyConfig(builder: OkHttpClient.Builder, finAppConfig: FinAppConfig, api: NetWorkAPI): OkHttpClient.Builder {
        val handler = NetworkConfigHandlerHolder.loadConfigHandler(finAppConfig.netWorkConfigHandlerClass)
        if (handler == null || !handler.isAPIDelegated(api)) {
            return builder
        }
        handler.socketFactory?.let { builder.socketFactory(it) }
        handler.proxySelector?.let { builder.proxySelector(it) }
        builder.dns(Dns { hostname -> handler.getInetAddressFromDNS(hostname) ?: Dns.SYSTEM.lookup(hostname) })
        return builder
    }
}
