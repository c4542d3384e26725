/*
 * Reports the named API's failure to the stored callback through apiFail each time it is invoked.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback

internal class ApiFailNotifierAlt(private val callback: ICallback, private val apiName: String) : () -> Unit {
    override fun invoke() {
        callback.onFail(apiFail(apiName))
    }
}
