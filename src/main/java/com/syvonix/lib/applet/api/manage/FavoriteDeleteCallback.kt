/*
 * Adapts a FinSimpleCallback result to an ICallback: any error code and message become
 * apiFail(event), and success data is dropped in favor of apiOk(event).
 */
package com.syvonix.lib.applet.api.manage

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

class FavoriteDeleteCallback(
    private val callback: ICallback,
    private val event: String
) : FinSimpleCallback<Any?>() {

    override fun onError(code: Int, message: String) {
        callback.onFail(apiFail(event))
    }

    override fun onSuccess(data: Any?) {
        callback.onSuccess(apiOk(event))
    }
}
