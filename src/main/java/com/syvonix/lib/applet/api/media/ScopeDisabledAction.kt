/*
 * Handles the disallowed outcome of a scope request. The first requested scope is recorded as
 * denied, then disableAuthorized reports it; first() throws if requestScopeList is empty.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

internal class ScopeDisabledAction(
    private val manager: AppletScopeManager,
    private val request: ScopeRequest,
    private val callback: ICallback,
    private val apiName: String
) : () -> Unit {

    override fun invoke() {
        manager.authResultCallback(request.requestScopeList.first().scope, false)
        disableAuthorized(callback, apiName)
    }
}
