/*
 * Serves two applet events: one returns the current user crypto key and the other encrypts a plain
 * text through the core manager's encodeContentBySM. A key request first reuses the unexpired key
 * held in cachedUserKey. Otherwise it asks the main process over IPC when the app uses
 * local-interface mode, or sends a signed REST request. Keys from either source are cached through
 * onKeyLoaded and returned as JSON with encryptKey, iv, version and expireTime. Errors from every
 * source end in the same fail call as "code message".
 */
package com.syvonix.lib.applet.api.usercrypto

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallback as IpcApiCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.utils.CryptoUtil
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import org.json.JSONObject

/**
 * The key cache is a field of this instance, so it is shared by every getLatestUserKey call made
 * through the same object.
 */
class UserCryptoKeyApi(private val host: Host) : BaseApi(host.activity) {

  companion object

  private var cachedUserKey: UserCryptoKey? = null

  override fun apis(): Array<String> = arrayOf("getLatestUserKey", "sm4Encrypt")

  /**
   * Events other than the two branches fall through the when, and no callback method is called.
   */
  override fun invoke(event: String, param: JSONObject, callback: ICallback) {

    when (event) {

      "getLatestUserKey" -> {
        fetchLatestUserKey(callback)
      }
      "sm4Encrypt" -> {
        encryptPlainText(param, callback)
      }
    }
  }

  private fun encryptPlainText(param: JSONObject,callback: ICallback) {
    // optString yields an empty string when the key is absent, so a missing parameter is reported
    // as "plainText is empty".
    val plainText = param.optString("plainText")
    if(plainText.isEmpty()){
      fail(callback, "plainText is empty")
      return
    }

    val content = CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(plainText)
    // A null or empty result from the core manager is treated as an encryption failure.
    if (content.isNullOrEmpty()) {
      fail(callback, "encrypt failed")
      return
    }

    callback.onSuccess(JSONObject().put("result", content))
  }
  private fun fetchLatestUserKey(callback: ICallback) {

    val onKeySuccess = { key: UserCryptoKey ->
      FLog.d("InnerApi", "getLatestUserKey onSuccess")
      callback.onSuccess(
        JSONObject()
          .put("encryptKey", key.encryptKey)
          .put("iv", key.iv)
          .put("version", key.version)
          .put("expireTime", key.expireTime)
      )
    }

    val onKeyFailure = { code: Int, msg: String? ->
      FLog.d("InnerApi", "getLatestUserKey onFailure $code $msg")
      fail(callback, "$code $msg")
    }

    // Only keys from IPC or the network pass through here, so a reused cached key is not stored
    // again.
    val onKeyLoaded = { key: UserCryptoKey ->
      cachedUserKey = key
      onKeySuccess.invoke(key)
    }

    // Reuse the cached key while it has not expired
    cachedUserKey?.let {
      // expireTime is compared with epoch milliseconds: a key expiring at 5000 is reused at 4999
      // and fetched again at 5000.
      if (it.expireTime > System.currentTimeMillis()) {
        onKeySuccess.invoke(it)
        return
      }
    }

    val finAppInfo: FinAppInfo
    finAppInfo = host.finAppInfo

    // requestType is a string and is matched against the enum constant's name.
    if (finAppInfo.requestType == IFinAppletRequest.Type.LOCAL_INTERFACE.name) {
      // Local interface mode: ask the main process for the key
      host.callApi("getLatestUserKey") {
        // App info is sent as JSON with appJson, packages and info left out by
        // FieldExclusionStrategy.
        getLatestUserKey(
          GsonBuilder().setExclusionStrategies(FieldExclusionStrategy()).create().toJson(finAppInfo),
          object : IpcApiCallback.Stub() {
            override fun onSuccess(result: String) {
              // The IPC result is parsed into a UserCryptoKey and cached through onKeyLoaded
              // before success is reported.
              val key = gSon.fromJson(result, UserCryptoKey::class.java)
              onKeyLoaded.invoke(key)
            }

            override fun onFailure(code: Int, msg: String) {
              onKeyFailure.invoke(code, msg)
            }

            override fun onCancel() {
              // Cancellation is reported like a failure with code -1.
              onKeyFailure.invoke(-1, "Canceled")
            }
          })
      }
      return
    }

    val finStoreConfig: FinStoreConfig = finAppInfo.finStoreConfig
    val userId = host.finAppConfig.userId
    var plainUserId: String? = userId
    var encryptUserId: String? = null
    // Send either the plain or the encrypted user id, never both
    if (finStoreConfig.encryptUserId) {
      encryptUserId = CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(userId)
      plainUserId = null
    }

    RequestServices.getAppScope()
      .requestUserKey(gSon.toJson(finStoreConfig),
        UserCryptoKeyReq(finAppInfo.appId, plainUserId, encryptUserId).apply {
          // The request is signed with the store's sdkSecret and cryptType before it is enqueued.
          generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        })
      .enqueue(
        CryptoKeyResponseCallback(
          onKeyFailure,
          onKeyLoaded,
          onKeyFailure
        )
      )
  }

  /**
   * Adapts the Retrofit callback to the lambdas. Here both failure parameters receive the same
   * onKeyFailure, so all errors are reported identically.
   */
  private class CryptoKeyResponseCallback(
    val failure: (Int, String?) -> Unit,
    val keyLoaded: (UserCryptoKey) -> Unit,
    val requestFailure: (Int, String?) -> Unit
  ) : ApiCallback<ApiResponse<UserCryptoKeyResp>> {
    override fun onFailure(call: ApiCall<ApiResponse<UserCryptoKeyResp>>, t: Throwable) {
      FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
      // On transport errors the throwable is only logged, and the caller gets -1 with a null
      // message.
      requestFailure.invoke(-1, null)
    }

    override fun onResponse(
      call: ApiCall<ApiResponse<UserCryptoKeyResp>>,
      response: HttpResponse<ApiResponse<UserCryptoKeyResp>>
    ) {
      if (response.isSuccessful) {
        // A successful HTTP status whose body carries no data is still reported as a failure.
        val userCryptoKeyResp = (response.body() as ApiResponse<UserCryptoKeyResp>).data
        if (userCryptoKeyResp == null) {
          failure?.invoke(-1, "UserCryptoKeyResp is null")
        } else {
          val key = UserCryptoKey(
            userCryptoKeyResp.encryptKey,
            userCryptoKeyResp.iv,
            userCryptoKeyResp.version,
            userCryptoKeyResp.expireTime
          )
          keyLoaded.invoke(key)
        }
      } else {
        FLog.d("RestUtil", "response is not successful:$response")
        val apiError: ApiError? = ApiError.convert(response)
        val errorMsg: String? =
          if (apiError?.errorMsg?.isBlank() == true) apiError.bodyError else apiError?.errorMsg
        val error = Throwable(errorMsg)
        // The code falls back to -1 when no ApiError can be converted. The message passed on is
        // errorMsg, with bodyError substituted when the raw message is blank.
        requestFailure.invoke(apiError?.errorCode ?: -1, errorMsg)
      }
    }
  }

  // Leaves the large app payload fields out of the serialized app info
  private class FieldExclusionStrategy() : ExclusionStrategy {

    override fun shouldSkipField(f: FieldAttributes): Boolean {
      // Fields are matched by name alone, so any field with one of these names is skipped in every
      // serialized class.
      return f.name == "appJson" || f.name == "packages"||f.name == "info"
    }

    override fun shouldSkipClass(clazz: Class<*>): Boolean {
      // No whole class is excluded. Only the named fields are dropped.
      return false
    }
  }

}
