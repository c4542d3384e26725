/*
 * Relays the user's yes/no answer for an applet scope: the manager is told the outcome for the
 * bean's scope first, then the caller receives either an ok result or a denial, both tagged with
 * the request ID.
 */
package com.syvonix.lib.applet.api.subscribe

import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * Handler for app scope authorization result
 */
internal class AuthResultHandler(
    private val manager: AppletScopeManager,
    private val bean: AppletScopeBean,
    private val callback: ICallback,
    private val requestId: String
) : (Boolean) -> Unit {
    override fun invoke(authorized: Boolean) {
        manager.authResultCallback(bean.scope, authorized)
        if (authorized) {
            callback.onSuccess(apiOk(requestId))
        } else {
            authDeny(callback, requestId)
        }
    }
}
