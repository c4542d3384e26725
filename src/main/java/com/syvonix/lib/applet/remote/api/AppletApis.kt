package com.syvonix.lib.applet.remote.api

import com.syvonix.lib.applet.api2.FavoriteApi
import com.syvonix.lib.applet.api2.RequestServices

/**
 * The store API by kind of answer: plain (app scope, /api/v1/mop/) or encrypted (global scope,
 * /api/v2/mop/).
 */
object AppletApis {
    @JvmStatic
    fun defaultApi(): FavoriteApi = RequestServices.getAppScope()

    @JvmStatic
    fun encryptedApi(): FavoriteApi = RequestServices.getGlobalScope()
}
