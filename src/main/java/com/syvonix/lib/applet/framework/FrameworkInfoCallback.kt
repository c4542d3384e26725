/*
 * Adapts FinSimpleCallback to two lambdas. The onError lambda takes its arguments in reverse
 * order, message first and then code, with the message passed through nullToEmpty.
 */
package com.syvonix.lib.applet.framework

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.rest.model.FrameworkInfo

internal class FrameworkInfoCallback(
    private val onSuccess: (FrameworkInfo) -> Unit,
    private val onError: (String, Int) -> Unit
) : FinSimpleCallback<FrameworkInfo>() {

    override fun onSuccess(result: FrameworkInfo) {
        onSuccess.invoke(result)
    }

    override fun onError(code: Int, message: String?) {
        onError.invoke(message.nullToEmpty(), code)
    }

}
