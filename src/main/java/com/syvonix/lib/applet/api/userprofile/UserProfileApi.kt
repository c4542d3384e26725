/*
 * Serves the applet's getUserProfile call. It asks AppletScopeManager for scope.userInfo. Only
 * when that scope is granted and a handler class is configured does it forward the request over
 * AIDL through the host. The applet info travels as JSON, trimmed by ProfileFieldExclusion. The
 * outcome is mapped back onto the same ICallback as success, failure or authorization denial.
 */
package com.syvonix.lib.applet.api.userprofile

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.google.gson.GsonBuilder

import org.json.JSONObject

internal class UserProfileApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        const val HANDLER_NAME = "getUserProfile"
    }

    /**
     * This is the only event this API registers; invoke ignores any other event without touching
     * the callback.
     */
    override fun apis(): Array<String> = arrayOf(HANDLER_NAME)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            HANDLER_NAME -> loadUserProfile(event, callback)
        }
    }

    /**
     * 拉取小程序中的用户信息
     */
    private fun loadUserProfile(event: String, callback: ICallback) {
        AppletScopeManager(context, host.appId).run {
            val scopes = ScopeRequest().apply {
                addScope("scope.userInfo")
                // The request is flagged with setAlwaysRequest(true) and its outcome comes back
                // through the isGranted lambda below.
                setAlwaysRequest(true)
            }
            requestScope(host, scopes) { isGranted ->
                if (isGranted) {
                    val handlerClass = host.finAppConfig.getUserProfileHandlerClass
                    // A null or empty handler class name is reported as unimplemented before any
                    // IPC starts. The labelled return leaves only the lambda.
                    if (handlerClass.isNullOrEmpty()) {
                        callback.apiUnimplemented(event)
                        return@requestScope
                    }
                    host.invokeAidlServerApi(HANDLER_NAME) {
                        val appAidlServer = this
                        val finAppInfo = host.finAppInfo
                        // A fresh Gson with ProfileFieldExclusion serializes finAppInfo. The log
                        // records only the JSON length, not its content.
                        val finAppInfoJson = GsonBuilder()
                            .setExclusionStrategies(ProfileFieldExclusion()).create()
                            .toJson(finAppInfo)
                        FLog.i("InnerApi", "AIDL-getUserProfile-appId:${host.appId}, finAppInfoJson.length:${finAppInfoJson.length}")
                        appAidlServer.getUserProfile(host.appId, finAppInfoJson, object : IpcCallback.Stub() {
                            override fun onSuccess(resultJson: String?) {
                                // A null reply counts as failure. Otherwise the string is parsed
                                // into a JSONObject, which throws if it is not valid JSON.
                                if (resultJson != null) {
                                    callback.onSuccess(JSONObject(resultJson))
                                } else {
                                    callback.onFail(apiFail(event))
                                }
                            }

                            override fun onCancel() {
                            }

                            override fun onFailure(code: Int, message: String?) {
                                // A null or empty message falls back to the generic apiFail, and
                                // the numeric code is not passed on.
                                if (message.isNullOrEmpty()) {
                                    callback.onFail(apiFail(event))
                                } else {
                                    callback.onFail(apiFail(event, message))
                                }
                            }
                        })
                    }
                } else {
                    callback.authDeny(event)
                }
            }
        }
    }
}
