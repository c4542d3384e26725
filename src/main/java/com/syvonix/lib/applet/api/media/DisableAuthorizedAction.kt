/*
 * Runs disableAuthorized for the stored callback and API name each time it is invoked with no
 * arguments.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class DisableAuthorizedAction(private val callback: ICallback, private val apiName: String) : () -> Unit {
    override fun invoke() {
        disableAuthorized(callback, apiName)
    }
}
