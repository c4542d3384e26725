/*
 * Network settings supplied by the host. Subclasses must provide a SocketFactory and a
 * ProxySelector, either of which may be null. They may also override DNS lookup and the list of
 * API kinds delegated to the host app.
 */
package com.syvonix.lib.applet.sdk.api

import java.net.InetAddress
import java.net.ProxySelector
import javax.net.SocketFactory

/**
 * 网络请求 相关配置
 */
abstract class IAppletNetWorkConfigHandler {

    /**
     * 当前请求是否委托给宿主App
     */
    internal fun isAPIDelegated(api: NetWorkAPI): Boolean {
        // The list is rebuilt on each call. An override of delegateAPIs that leaves a kind out, or
        // returns an empty list, turns off delegation for that kind or for all kinds.
        return delegateAPIs().contains(api)
    }

    /**
     * 委托给宿主App的请求
     */
    open fun delegateAPIs(): List<NetWorkAPI> {
        return listOf(
            NetWorkAPI.Request,
            NetWorkAPI.UploadFile,
            NetWorkAPI.DownloadFile,
            NetWorkAPI.ImageLoad,
        )
    }

    /**
     * 自定义 SocketFactory
     */
    abstract val socketFactory: SocketFactory?

    /**
     * 自定义 ProxySelector
     */
    abstract val proxySelector: ProxySelector?

    /**
     * InetAddress from dns
     */
    open fun getInetAddressFromDNS(hostname: String): List<InetAddress>? {
        return null
    }
}
