/*
 * Runs on a denied authorization: records false for the request's first scope, then fails the
 * callback with an auth-deny message. first() throws if the request holds no scope.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

internal class AuthDenyCallback(
    private val manager: AppletScopeManager,
    private val request: ScopeRequest,
    private val callback: ICallback?,
    private val apiName: String,
) : (Array<String>) -> Unit {

    override fun invoke(text: Array<String>) {
        manager.authResultCallback(request.requestScopeList.first().scope, false)
        callback?.onFail(apiFail(apiName, "camera unauthorized, auth deny"))
    }
}
