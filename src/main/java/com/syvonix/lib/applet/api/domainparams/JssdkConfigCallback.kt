/*
 * Turns an IAppletHandler outcome into the jssdkConfig reply on the main thread. Success wraps the
 * result, or an empty object when it is null, under data with errMsg jssdkConfig:ok. Failure and
 * cancel also go through callback.onSuccess, carrying only a fail errMsg.
 */
package com.syvonix.lib.applet.api.domainparams

import com.syvonix.lib.applet.api.BaseCallbackApi.ApiCallback
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.utils.runOnMainThread

import org.json.JSONObject

class JssdkConfigCallback(val callback: ApiCallback) : IAppletHandler.IAppletCallback {

    override fun onSuccess(result: JSONObject?) = runOnMainThread {
        if (result != null)
            callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:ok").put("data", result))
        else
            callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:ok").put("data", JSONObject()))
    }

    override fun onFailure() = runOnMainThread {
        callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:fail"))
    }

    override fun onCancel() = runOnMainThread {
        callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:fail cancel"))
    }
}
