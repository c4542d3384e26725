/*
 * Serves two applet-management calls by posting a signed JSON request to the store's API server
 * and handing the parsed reply back through the caller's ICallback. invoke routes each event name
 * to one of two methods that work the same way. Each builds a body holding an apiServer entry plus
 * one user identity, either encrypted or plain, then signs it and enqueues it on the host's OkHttp
 * client. Every in-flight Call is tracked in a lazily created list so that onDestroy can cancel
 * it, and each network callback removes its own call when done. Success is delivered as {"data":
 * ...} and failure as {"errMsg": ...}.
 */
package com.syvonix.lib.applet.api.manage

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addAppletHeaders
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import com.syvonix.lib.applet.utils.CryptoUtil
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * <pre>
 *     desc   : 管理小程序API
 * </pre>
 */
class ManageAppletApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * The list is created only on first use, through the companion factory. Keeping the Lazy
     * delegate lets onDestroy test isInitialized and skip creating a list only to clear it.
     */
    private val requestsDelegate = lazy(RequestListFactory)
    private val requests by requestsDelegate

    /**
     * These names must match the branches in invoke; an event with no matching branch gets no
     * callback from invoke at all.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "manageAppletGetList",
            "manageAppletGetVersions"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "manageAppletGetList" -> {
                getManagedApplets(param, callback)
            }

            "manageAppletGetVersions" -> {
                getAppletVersions(param, callback)
            }
        }
    }

    override fun onDestroy() {
        if (requestsDelegate.isInitialized()) {
            // Cancelling an enqueued OkHttp call makes it report onFailure, so pending callers
            // receive the network-error failure posted there.
            requests.forEach { it.cancel() }
            requests.clear()
        }
    }

    private fun getAppletVersions(param: JSONObject, callback: ICallback) {
        FLog.d(this::class.java.simpleName, String.format("invoke event:%s, param:%s", "manageAppletGetVersions", param))
        val finStoreConfig = host.finAppInfo.finStoreConfig
        val finAppConfig = host.finAppConfig
        // The appId comes from the caller's param here, whereas getManagedApplets uses the host's
        // own app id.
        val appId = param.optString("appId")

        // memberUserId takes precedence over userId; for example, memberUserId "m1" with userId
        // "u1" sends "m1".
        val userId = if (finAppConfig.memberUserId.isNotNullOrEmpty()) {
            finAppConfig.memberUserId
        } else {
            finAppConfig.userId
        }
        // Fails with no payload before any encryption or network work when neither id is set.
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        // Encryption happens only when the store config enables it; otherwise this is null, which
        // makes the branch below send the plain id.
        val encryptedUserId =
            if (finStoreConfig.encryptUserId) {
                CryptoUtil.CoreManagerHolder.getCoreManager()
                    .encodeContentBySM(userId)
            } else {
                null
            }
        val appletInfoArray = mutableListOf<AppletInfoReqExt>()
        val apiServer =
            finStoreConfig.apiServer
        appletInfoArray.add(AppletInfoReqExt("apiServer", apiServer))
        // If encryption is enabled but yields null or empty, the plain userId is sent instead, so
        // exactly one identity entry follows apiServer.
        if (encryptedUserId.isNotNullOrEmpty()) {
            appletInfoArray.add(AppletInfoReqExt("encryptedUserId", encryptedUserId!!))
        } else {
            appletInfoArray.add(AppletInfoReqExt("userId", userId))
        }
        val getAppletVersionListReq = GetAppletVersionListReq(appId, appletInfoArray)
        // Called before gSon.toJson below, so the serialized body includes whatever the signing
        // step sets on the request object.
        getAppletVersionListReq.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

        // The path is appended to the same apiServer value that was placed in the body.
        val url = "${finStoreConfig.apiServer}/api/v1/mop/runtime/manage/ver-list"
        val request = Request.Builder()
            .url(url)
            .addAppletHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gSon.toJson(getAppletVersionListReq)))
            .build()

        val call = host.finContext.okHttpUtil.newCall(request)
        // Registered before enqueue so that onDestroy can cancel the call even if it has not
        // started yet.
        requests.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp runs this callback on its own thread; the handler post moves the
                // ICallback delivery off that thread.
                handler.post {
                    val result = JSONObject()
                    result.put("errMsg", context.getString(R.string.fin_applet_error_code_net_work_error))
                    callback.onFail(result)
                }
                // Removal happens immediately on the OkHttp thread, not inside the posted block.
                requests.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = JSONObject()
                // A non-2xx reply becomes errMsg through ApiError. A 2xx body that is not a JSON
                // object throws into the catch and yields the invalid-data message; for example
                // "[]", or a missing body turned into "".
                try {
                    if (response.isSuccessful()) {
                        val responseString = response.body()?.string() ?: ""
                        result.put("data", JSONObject(responseString))
                    } else {
                        val apiError = ApiError.convert(response)
                        result.put("errMsg", apiError.getErrorMsg(context))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.put("errMsg", context.getString(R.string.fin_applet_error_code_response_data_invalid))
                }
                handler.post {
                    // The presence of errMsg alone decides between onFail and onSuccess.
                    if (result.has("errMsg")) {
                        callback.onFail(result)
                    } else {
                        callback.onSuccess(result)
                    }
                }
                requests.remove(call)
            }
        })

    }

    private fun getManagedApplets(param: JSONObject, callback: ICallback) {
        FLog.d(this::class.java.simpleName, String.format("invoke event:%s, param:%s", "manageAppletGetList", param))
        val finAppInfo = host.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        val finAppConfig = host.finAppConfig
        // Uses the running applet's own id, so the caller's param supplies nothing to this
        // request.
        val appId = finAppInfo.getAppId()

        if (appId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val userId = if (finAppConfig.memberUserId.isNotNullOrEmpty()) {
            finAppConfig.memberUserId
        } else {
            finAppConfig.userId
        }
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        // A null encryption result is turned into "" here, so the check below only needs
        // isNotEmpty.
        val encryptedUserId = if (finStoreConfig.encryptUserId) {
            CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(userId) ?: ""
        } else {
            ""
        }
        val appletInfoArray = mutableListOf<AppletInfoReqExt>()
        val apiServer =
            finStoreConfig.apiServer
        appletInfoArray.add(AppletInfoReqExt("apiServer", apiServer))
        if (encryptedUserId.isNotEmpty()) {
            appletInfoArray.add(AppletInfoReqExt("encryptedUserId", encryptedUserId))
        } else {
            appletInfoArray.add(AppletInfoReqExt("userId", userId))
        }
        val getUserManageAppletListReq = GetUserManageAppletListReq(appId, appletInfoArray)
        getUserManageAppletListReq.generateSign(
            finStoreConfig.sdkSecret,
            finStoreConfig.cryptType
        )

        val url = "${finStoreConfig.apiServer}/api/v1/mop/runtime/manage/app-list"
        val request = Request.Builder()
            .url(url)
            .addAppletHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .post(
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    gSon.toJson(getUserManageAppletListReq)
                )
            )
            .build()

        val call = host.finContext.okHttpUtil.newCall(request)
        requests.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    val result = JSONObject()
                    result.put(
                        "errMsg",
                        context.getString(R.string.fin_applet_error_code_net_work_error)
                    )
                    callback.onFail(result)
                }
                requests.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = JSONObject()
                try {
                    if (response.isSuccessful()) {
                        val responseString = response.body()?.string() ?: ""
                        result.put("data", JSONObject(responseString))
                    } else {
                        val apiError = ApiError.convert(response)
                        result.put("errMsg", apiError.getErrorMsg(context))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.put(
                        "errMsg",
                        context.getString(R.string.fin_applet_error_code_response_data_invalid)
                    )
                }
                handler.post {
                    if (result.has("errMsg")) {
                        callback.onFail(result)
                    } else {
                        callback.onSuccess(result)
                    }
                }
                requests.remove(call)
            }
        })

    }

    companion object {
        /**
         * The factory is shared, but lazy invokes it once per ManageAppletApi instance, so each
         * instance tracks its own calls.
         */
        @JvmStatic
        private val RequestListFactory: () -> CopyOnWriteArrayList<Call> = { CopyOnWriteArrayList() }
    }
}
