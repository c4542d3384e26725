/*
 * Handles an applet's requests to open another applet, return to the one that opened it, or close
 * itself. Each method checks its JSON arguments and hands the work to the host's inter-process app
 * server through host.invokeAidlServerApi. Every method reports back through the ICallback it is
 * given, and a RemoteException from a remote call ends in callback.fail("fail to navigate").
 * navigateToMiniProgram and navigateBackMiniProgram share the host's finAppInfo: going forward
 * passes this applet's appId to the target, and going back needs fromAppId, which is cleared once
 * the return has been sent.
 */
package com.syvonix.lib.applet.api.manage

import android.app.Activity
import android.content.Intent
import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject

class AppletNavigateModuleHandler(private val host: Host) {

    /**
     * Built on first use, then reused both to parse extraData and to serialize the start
     * parameters.
     */
    private val gSon: Gson by lazy {
        Gson()
    }


    /**
     * Validation failures answer at once; after the remote call is sent, the answer comes later
     * through the ApiCallback.
     */
    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))
        if (param.isEmpty()) {
            callback.fail("param is null")
            return
        }

        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.fail("invalid appId")
            return
        }

        val selfAppId = host.appId

        if (appId == selfAppId) {
            callback.fail("can not navigate to  myself")
            return
        }

        // A JSON null stored under "path" reads back from optString as the text "null", so it is
        // treated as no path.
        var path = param.optString("path")
        if (path == "null") {
            path = ""
        }

        val pathMap = mutableMapOf<String, String>()
        // Example: "pages/index?id=3" gives path "pages/index" and query "id=3". With no '?' the
        // whole string is the path and no query entry is stored, so StartParams receives a null
        // query.
        pathMap["path"] = path.substringBefore("?", path)
        val query = path.substringAfter("?", "")
        if (query.isNotEmpty()){
            pathMap["query"] = query
        }

        // Tells the target applet which applet opened it
        val sourcePayLoad = JsonObject()
        sourcePayLoad.add("appId",  JsonPrimitive(selfAppId))
        // opt is null when the key is missing; otherwise the value is parsed from its text into a
        // Gson tree so it nests inside sourcePayLoad.
        val extraData = param.opt("extraData")
        if (extraData != null) {
            sourcePayLoad.add("extraData", gSon.fromJson(extraData.toString(), JsonElement::class.java))
        }

        val startParams = FinAppInfo.StartParams(pathMap["path"], pathMap["query"], null, sourcePayLoad)

        host.invokeAidlServerApi("navigateToApp") {
            val appServer = this
            try {
                val config = host.finAppInfo
                val apiServer = config.finStoreConfig.apiServer

                // When no API server is configured, the plain server call is used. Otherwise the
                // call also carries apiServer and this applet's appId.
                if (TextUtils.isEmpty(apiServer)) {
                    appServer.navigateToApp(
                        config.requestType,
                        appId,
                        gSon.toJson(startParams),
                        config.extraData,
                        host.isSingleTask(),
                        host.isSingleProcess(),
                        config.isForceUpdate,
                        object : ApiCallback.Stub() {
                            // A cancel from the server is not passed on to the caller.
                            override fun onCancel() {
                            }

                            // Binder callbacks do not arrive on the main thread, so the reply is
                            // posted through MainHandler.
                            override fun onError(code: Int, message: String?) {
                                MainHandler.post {
                                    callback.fail(message ?: "")
                                }
                            }

                            override fun onSuccess(result: String?) {
                                MainHandler.post {
                                    // A null, empty or non-object result makes the parse throw,
                                    // and the caller then receives onSuccess(null).
                                    var obj: JSONObject? = null
                                    try {
                                        obj = JSONObject(result ?: "")
                                    } catch (e: Exception) {
                                    }
                                    callback.onSuccess(obj)
                                }
                            }
                        })
                } else {
                    appServer.navigateToAppWithApiServer(
                            config.requestType,
                            apiServer,
                            appId,
                            gSon.toJson(startParams),
                            selfAppId,
                            config.extraData,
                            host.isSingleTask(),
                            host.isSingleProcess(),
                            config.isForceUpdate,
                            object : ApiCallback.Stub() {
                        override fun onCancel() {
                        }

                        override fun onError(code: Int, message: String?) {
                            MainHandler.post {
                                callback.fail(message ?: "")
                            }
                        }

                        override fun onSuccess(result: String?) {
                            MainHandler.post {
                                var obj: JSONObject? = null
                                try {
                                    obj = JSONObject(result ?: "")
                                } catch (e: Exception) {
                                }
                                callback.onSuccess(obj)
                            }
                        }
                    })

                }
            } catch (e: RemoteException) {
                e.printStackTrace()
                // This catch only covers sending the request; later failures arrive through
                // onError.
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * Only an applet opened by another one (fromAppId set) can go back. Missing extraData is sent
     * as "{}".
     */
    fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "navigateBackMiniProgram", param))
        val fromAppId = host.finAppInfo.fromAppId
        if (fromAppId.isNullOrBlank()) {
            FLog.d(TAG, "navigateBackMiniProgram fromAppId is $fromAppId")
            callback.fail("not MiniProgram can navigate back")
            return
        }
        val extraData = param.opt("extraData")
        host.invokeAidlServerApi("navigateBackApp") {
            val appServer = this
            try {
                appServer.navigateBackApp(host.appId, extraData?.toString() ?: "{}", fromAppId)
                // Clearing fromAppId makes a second back call fail the blank check instead of
                // sending again. The reply is given before the applet closes.
                host.finAppInfo.fromAppId = null
                callback.onSuccess(null)

                host.closeApplet()
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * The info string is passed to goToApp unchanged. Success is reported as soon as the remote
     * call returns.
     */
    fun goToMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))
        if (param.isEmpty()) {
            callback.fail("param is null")
            return
        }

        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.fail("invalid appId")
            return
        }

        if (appId == host.appId) {
            callback.fail("can not navigate to  myself")
            return
        }


        val info = param.optString("info")
        if (TextUtils.isEmpty(info)) {
            callback.fail("info is null")
            return
        }

        host.invokeAidlServerApi("navigateToApp") {
            val appServer = this
            try {
                appServer.goToApp(appId, info, host.isSingleTask(), host.isSingleProcess(), host.finAppInfo.isForceUpdate)
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * The QR code is not checked before it is sent, and the callback may be null.
     */
    fun navigateToAppletFromQrCode(qrCode: String, callback: ICallback?) {
        FLog.i(TAG, "invoke navigateToAppletFromQrCode, qrCode: $qrCode")
        host.invokeAidlServerApi("navigateToAppByQrCode") {
            val appServer = this
            try {
                appServer.navigateToAppByQrCode(qrCode, host.isSingleTask(), host.isSingleProcess())
                callback?.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback?.fail("fail to navigate")
            }
        }
    }

    /**
     * The applet is closed first and success is reported right away. About 500 ms later the server
     * is asked to finish the applet by appId; a RemoteException from that call is only printed.
     */
    fun exitMiniProgram(callback: ICallback) {
        FLog.e(TAG, "invoke mini-close")
        if (host.isComponent) {
            callback.fail("not supported")
            return
        }
        host.closeApplet()
        MainHandler.get().postDelayed({
            host.invokeAidlServerApi(apiName = "finishRunningApplet") {
                val ipc = this
                try {
                    ipc.finishRunningApplet(host.appId)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }, 500L)
        callback.onSuccess(null)
    }

    /**
     * Only a result other than RESULT_OK produces a reply, which is cancelAsFail. RESULT_OK
     * returns without answering.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.cancelAsFail()
            return
        }
    }

    companion object {

        private const val TAG = "AppletNavigateModuleHandler"
    }

}
