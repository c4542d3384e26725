package com.syvonix.lib.applet.remote.api

import com.syvonix.lib.applet.api2.FavoriteApi

/**
 * The plain store API, for the callers that fetch it from here.
 */
object AppletApiProvider {
    @JvmStatic
    fun getApi(): FavoriteApi = AppletApis.defaultApi()
}
