/*
 * A no-argument function that reports disableAuthorized for apiName, doing nothing when the
 * callback is null.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class DisableAuthorizedCallback(
    private val callback: ICallback?,
    private val apiName: String
) : () -> Unit {

    override fun invoke() {
        callback?.disableAuthorized(apiName)
    }
}
