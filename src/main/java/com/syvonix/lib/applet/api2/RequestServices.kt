package com.syvonix.lib.applet.api2

import com.syvonix.lib.applet.network.ServiceLocator

/**
 * Both accessors fetch the same FavoriteApi type, differing only in whether the app or global
 * scope serves it.
 */
object RequestServices {
    @JvmStatic
    fun getAppScope() = ServiceLocator.appScope(ServiceLocator.scopeKey).get(FavoriteApi::class.java)
    @JvmStatic
    fun getGlobalScope() = ServiceLocator.globalScope(ServiceLocator.scopeKey).get(FavoriteApi::class.java)

    /** The app scope under the name the client's store calls use. */
    @JvmStatic
    fun getApi() = getAppScope()
}
