/*
 * Handles the request event through a RequestModuleHandler that is created lazily, and decides
 * whether the call must go over cellular first. If forceCellularNetwork is set and no request
 * handler is configured, it sends the request when cellular is active and fails when cellular is
 * disabled. Otherwise it asks for a cellular network and passes that network's socket factory on,
 * failing if none is granted.
 */
package com.syvonix.lib.applet.api.download

import android.os.Build

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.forceCellularNetworkError
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.NetworkHelper

import org.json.JSONObject

class RequestApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis() = arrayOf("request")

    private val requestModuleHandler by lazy { RequestModuleHandler(host) }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "request" -> {
                val forceCellularNetwork = param.optBoolean("forceCellularNetwork", false)
                val requestHandler = requestModuleHandler.getRequestHandler(event, host.finAppConfig)
                // A configured request handler, or an unset flag, skips every cellular check and
                // sends the request as is.
                if (!forceCellularNetwork || requestHandler != null) {
                    requestModuleHandler.request(event, param, callback, null)
                } else if (NetworkHelper.isCellularNetworkActive(context)) {
                    requestModuleHandler.request(event, param, callback, null)
                } else if (!NetworkHelper.isCellularNetworkEnabled(context)) {
                    forceCellularNetworkError(callback)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The reply arrives later in a callback, and a null network ends in the
                    // cellular error.
                    NetworkHelper.requestCellularNetwork(context) {
                        if (it == null)
                            forceCellularNetworkError(callback)
                        else
                            requestModuleHandler.request(event, param, callback, it.socketFactory)
                    }
                } else
                    forceCellularNetworkError(callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * Reading the lazy property here creates the handler if no request ever ran, just so it can be
     * destroyed.
     */
    override fun onDestroy() {
        requestModuleHandler.destroy()
    }

    fun cancelTask(taskId: String) {
        requestModuleHandler.cancelTask(taskId)
    }

}
