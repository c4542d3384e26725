/*
 * Wraps one disableAuthorized call on the callback with the stored scope, which may be null, so it
 * can run later as a plain no-argument function.
 */
package com.syvonix.lib.applet.modules.feedback.chooseimage

import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.BaseCallbackApi

internal class DisableAuthorizedTask(
        private val callback: BaseCallbackApi.ApiCallback,
        private val scope: String?
) : () -> Unit {
    override fun invoke() {
        callback.disableAuthorized(scope)
    }
}
