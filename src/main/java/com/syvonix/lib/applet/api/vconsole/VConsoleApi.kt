/*
 * Handles initVConsole. When VConsoleView.isEnabled allows it for this context and host, the
 * host's VConsole manager is initialized and success is reported with null data. Otherwise onFail
 * is called with no arguments.
 */
package com.syvonix.lib.applet.api.vconsole

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.vconsole.VConsoleView

import org.json.JSONObject

internal class VConsoleApi(private val host: Host) : BaseApi(host.activity) {
    companion object {}

    override fun apis(): Array<String> = arrayOf("initVConsole")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        if (event == "initVConsole") {
            if (VConsoleView.isEnabled(context, host)) {
                host.getVConsoleManager().initialize()
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }
    }
}
