/*
 * Exposes one API, invokeNativeViewTask, which forwards the parameters as a JSON string, together
 * with the callback, to the top page's core.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class InvokeNativeViewApi(host: Host) : BaseApi(host.activity) {
    private val host: Host = host
    override fun apis(): Array<out String> {
        return arrayOf("invokeNativeViewTask")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // If there is no page stack, top page or page core, nothing runs and the callback is not
        // called here.
        host.pageStack?.getTopPage()?.pageCore?.invokeNativeViewTask(param.toString(), callback)
    }
}
