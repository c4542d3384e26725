/*
 * Standalone denial handler that forwards the refused permissions, with its own callback and API
 * name, to unauthorized and records no scope result.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseCallbackApi.ApiCallback
import com.syvonix.lib.applet.api.unauthorized

internal class PermissionDeniedAction(
    private val callback: ApiCallback,
    private val apiName: String
) {

    fun onPermissionsDenied(permissions: Array<String>) {
        unauthorized(callback, apiName, permissions)
    }
}
