/*
 * Records false for the request's first scope, then reports disableAuthorized for apiName. A null
 * callback records only the scope result, and a request without a scope makes first() throw.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

internal class ScopeDisableCallback(
    private val manager: AppletScopeManager,
    private val request: ScopeRequest,
    private val callback: ICallback?,
    private val apiName: String,
) : () -> Unit {

    override fun invoke() {
        manager.authResultCallback(request.requestScopeList.first().scope, false)
        callback?.disableAuthorized(apiName)
    }
}
