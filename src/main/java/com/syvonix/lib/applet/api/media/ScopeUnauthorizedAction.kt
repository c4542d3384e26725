/*
 * Handles a refused permission after a scope request. It records the first requested scope as
 * denied and reports the refused permissions through unauthorized. first() requires
 * requestScopeList to be non-empty.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

internal class ScopeUnauthorizedAction(
    private val manager: AppletScopeManager,
    private val request: ScopeRequest,
    private val callback: ICallback,
    private val apiName: String
) : (Array<String>) -> Unit {

    override fun invoke(permissions: Array<String>) {
        manager.authResultCallback(request.requestScopeList.first().scope, false)
        unauthorized(callback, apiName, permissions)
    }
}
