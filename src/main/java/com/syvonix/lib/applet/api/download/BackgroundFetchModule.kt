/*
 * Exposes the three background-fetch calls and forwards each one, with its event, params and
 * callback unchanged, to a shared BackgroundFetchHandler; any other event fails without details.
 */
package com.syvonix.lib.applet.api.download

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class BackgroundFetchModule(host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "BackgroundFetchModule"
    }

    /**
     * Created lazily, so the application and the host are only handed over on the first call, and
     * one handler then serves every later call.
     */
    private val backgroundFetchHandler: BackgroundFetchHandler by lazy {
        BackgroundFetchHandler(host.activity.application, host)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke: $event ; param: $param")
        when (event) {
            "getBackgroundFetchData" -> {
                backgroundFetchHandler.getBackgroundFetchData(event, param, callback)
            }
            "setBackgroundFetchToken" -> {
                backgroundFetchHandler.setBackgroundFetchToken(event, param, callback)
            }
            "getBackgroundFetchToken" -> {
                backgroundFetchHandler.getBackgroundFetchToken(event, param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * Lists the same three names that invoke dispatches, so every name registered here has a
     * branch.
     */
    override fun apis(): Array<String> {
        return arrayOf(
                "setBackgroundFetchToken",
                "getBackgroundFetchToken",
                "getBackgroundFetchData"
        )
    }
}
