/*
 * A function object taking an IAppAidlServer. Invoking it sends the parameters as a JSON string to
 * requestJssdkConfig and relays the IPC reply to the ApiCallback on the main thread. Unlike
 * JssdkConfigCallback, failure and cancel here go through the callback's fail paths, with the code
 * and message folded into apiMsg.
 */
package com.syvonix.lib.applet.api.domainparams

import com.syvonix.lib.applet.api.BaseCallbackApi.ApiCallback
import com.syvonix.lib.applet.api.apiMsg
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.ipc.IAppAidlServer
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.utils.getMainHandler
import com.syvonix.lib.applet.utils.runOnMainThread

import org.json.JSONObject

class JssdkConfigRequest(private val param: JSONObject, private val callback: ApiCallback) : (IAppAidlServer) -> Unit {
    override fun invoke(server: IAppAidlServer) {
        sendRequest(server)
    }

    private fun sendRequest(server: IAppAidlServer) {
        server.requestJssdkConfig(param.toString(), object : IpcCallback.Stub() {
            override fun onSuccess(resultJson: String?) = runOnMainThread {
                if (resultJson != null) {
                    // A non-null reply is parsed and placed under data beside errMsg
                    // jssdkConfig:ok. A null reply yields an empty data object, so every success
                    // carries a data key.
                    val data = JSONObject(resultJson)
                    callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:ok").put("data", data))
                } else {
                    callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:ok").put("data", JSONObject()))
                }
            }

            override fun onFailure(code: Int, message: String?) = runOnMainThread {
                callback.onFail(apiMsg("code=$code, message=$message"))
            }

            override fun onCancel() {
                getMainHandler().post {
                    callback.cancelAsFail()
                }
            }
        })
    }
}
