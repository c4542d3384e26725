/*
 * Answers the synchronous getGlobalVariables call by building launch parameters from the host's
 * start parameters and app config, then returning them in a JSON success string. Any other event
 * yields null.
 */
package com.syvonix.lib.applet.api.globalvariables

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.service.buildLaunchParams

import org.json.JSONObject

class GlobalVariablesApi(
    private val host: Host
) : SyncApi(host.activity) {

    companion object {
        private const val API_GET_GLOBAL_VARIABLES = "getGlobalVariables"
    }

    override fun apis(): Array<String> {
        return arrayOf(API_GET_GLOBAL_VARIABLES)
    }

    override fun invoke(event: String?, param: JSONObject?): String? {
        return when (event) {
            API_GET_GLOBAL_VARIABLES -> getGlobalVariables(event)
            else -> null
        }
    }

    /**
     * The launch parameters go under the _launchOption key, with dataType fixed to String, and are
     * added to the success object for this event before it is serialized.
     */
    private fun getGlobalVariables(event: String): String {
        val startParams = host.finAppInfo.startParams
        val launchOption = buildLaunchParams(startParams, host.appConfig)

        return getSuccessRes(event)
            .put("_launchOption", launchOption)
            .put("dataType", "String")
            .toString()
    }
}
