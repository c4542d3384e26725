package com.syvonix.lib.applet.api.domainparams

import com.syvonix.lib.applet.api.BaseCallbackApi
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * jssdkConfig: the host app's JS-SDK config for the applet, asked of the main process
 * (IAppAidlServer.requestJssdkConfig, answered there through JssdkConfigCallback) and answered
 * as {errMsg: "jssdkConfig:ok", data} by JssdkConfigRequest.
 */
internal class JssdkConfigApi(private val host: Host) : BaseCallbackApi(host.activity) {

    override fun apis(): Array<String> = arrayOf("jssdkConfig")

    override fun onInvoke(event: String, param: JSONObject, callback: ApiCallback) {
        val request = JssdkConfigRequest(param, callback)
        host.invokeAidlServerApi("requestJssdkConfig") { request(this) }
    }
}
