/*
 * No-argument action for a disallowed permission: invoking it reports disableAuthorized for the
 * given callback and API name and leaves scope state alone.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseCallbackApi.ApiCallback
import com.syvonix.lib.applet.api.disableAuthorized

internal class DisableAuthAction(
    private val callback: ApiCallback,
    private val apiName: String
) : () -> Unit {

    override fun invoke() {
        disableAuthorized(callback, apiName)
    }
}
