/*
 * Converts a failed template submission into a failure payload with errCode 10003 and ends the
 * subscribing state.
 */
package com.syvonix.lib.applet.api.subscribe

import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.rest.model.ApiError

import org.json.JSONObject

/**
 * Handler for subscribe error
 */
internal class SubscribeErrorHandler(private val handler: SubscribeDialogHandler) :
    (Throwable, ApiError?) -> Unit {
    override fun invoke(error: Throwable, apiError: ApiError?) {
        val result = JSONObject()
        // Only this server code passes the server's own message through, or a default if it is
        // null; every other error, including a network failure with no ApiError, gets the generic
        // message.
        if (apiError?.errcode.isNotNullOrEmpty() && apiError?.errcode == "ECODE_MESSAGE_TEMPLATE_COMMON_ERR") {
            result.put("errCode", 10003)
            result.put("errMsg", apiError?.errorMsg ?: "Request subscribe fail")
            handler.callback.onFail(result)
            handler.subscriptionManager.setSubscribing(false)
            return
        }
        result.put("errCode", 10003)
        result.put("errMsg", "Request subscribe fail")
        handler.callback.onFail(result)
        handler.subscriptionManager.setSubscribing(false)
    }
}
