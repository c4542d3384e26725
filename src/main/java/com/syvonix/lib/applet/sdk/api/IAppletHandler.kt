package com.syvonix.lib.applet.sdk.api

import org.json.JSONObject

/**
 * Host-side handlers the SDK calls into.
 */
interface IAppletHandler {

    /**
     * The host's answer to a request the SDK made: one of success (with an optional result),
     * failure or cancel.
     */
    interface IAppletCallback {

        fun onSuccess(result: JSONObject?)

        fun onFailure()

        fun onCancel()
    }
}
