/*
 * Handles restartMiniProgram by checking the requested path, splitting it into a page path and a
 * query string, and asking the host to restart at that page. Every call is logged first, and
 * events other than restartMiniProgram are ignored without touching the callback.
 */
package com.syvonix.lib.applet.api.restart

import com.syvonix.lib.applet.api.AbsApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getPagePath
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class RestartMiniProgramApi(
    private val host: Host
) : AbsApi() {

    companion object {
        private const val API_RESTART_MINI_PROGRAM = "restartMiniProgram"
        private const val MODULE_NAME = "RestartAppModule"
    }

    override fun apis(): Array<String> {
        return arrayOf(API_RESTART_MINI_PROGRAM)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(
            MODULE_NAME,
            "event: $event   param: $param "
        )
        if (event == API_RESTART_MINI_PROGRAM) {
            restartMiniProgram(param, event, callback)
        }
    }

    private fun restartMiniProgram(param: JSONObject, event: String, callback: ICallback) {
        val path = param.optString("path")
        // optString returns an empty string when path is missing, so a missing key and an empty
        // value both fail here.
        if (path.isEmpty()) {
            callback.onFail(apiFail(event, "invalid path"))
            return
        }

        val newPath = getPagePath(path)
        // Everything after the first '?' is passed on as the query
        val query = if (path.contains("?")) {
            // For pages/a?x=1&y=2 the query is x=1&y=2, while a path ending in ? gives an empty
            // query rather than null.
            path.substring(path.indexOf("?") + 1)
        } else {
            null
        }

        // Success is reported as soon as restart returns, with no result payload.
        host.restartApplet(null, newPath, query)
        callback.onSuccess(null)
    }
}
