/*
 * Fetches applet metadata from the store server over Retrofit or from a configured local interface
 * handler, and hands back a FinApplet through success and error lambdas. loadApplet and
 * loadAppletWithVersion build the request. They choose the encrypted endpoint on the global scope
 * or the plain one on the app scope according to encryptServerData. They then pass the Call to
 * handleEncryptedResponse or handleStoreResponse, which enqueue it with EncryptedStoreAppCallback
 * or StoreAppCallback. Those callbacks reach back into this loader through its internal members:
 * getRepository, applySequence, recordReleaseEvent and isIncorrectProjectType. Every server
 * request carries the store config serialized to JSON and a device id that is read once and then
 * reused.
 */
package com.syvonix.lib.applet.appinfo

import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import retrofit2.Call
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.local.handler.FetchAppletInfoConverter
import com.syvonix.lib.applet.local.handler.LocalInterfaceAppletHandlerLoader
import com.syvonix.lib.applet.modules.common.DeviceIdManager
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isLessThan
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.utils.CryptoUtil
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds no per-request state, so one instance can serve many loads; each call gets its own Call,
 * uuid, errorBody holder and callback object.
 */
class AppletInfoLoader(
    internal val application: Application,
    private val finAppConfig: FinAppConfig,
    internal val finStoreConfig: FinStoreConfig
) {

    /**
     * Resolved on the first request that needs it and cached for the life of this loader, so
     * DeviceIdManager runs at most once per instance.
     */
    private val deviceId: String by lazy {
        DeviceIdManager(application).getDeviceId()
    }

    /**
     * Loads an applet by codeId. The userId or encryptedUserId extension entry is added to the
     * request, and the store config, device id, fallback hashcode and mopQrCodeSign go along with
     * it. The reply is delivered asynchronously through onSuccess or onError once the enqueued
     * Call completes.
     */
    fun loadApplet(
        sceneType: Int,
        isPreview: Boolean,
        isForce: Boolean,
        codeId: String,
        sequence: Int?,
        appType: String,
        mopQrCodeSign: String,
        fallbackApplet: FinApplet?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // A non-null, non-empty memberUserId takes precedence; otherwise the plain userId
        // identifies the user.
        val currentUserId = if (finAppConfig.memberUserId.isNotNullOrEmpty()) {
            finAppConfig.memberUserId
        } else {
            finAppConfig.userId
        }
        // Encoding only happens when the store config asks for it, and null here means the plain
        // id is sent below.
        val encryptedUserId = if (finStoreConfig.encryptUserId) {
            CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(currentUserId)
        } else {
            null
        }
        val ext = mutableListOf<AppletInfoReqExt>()
        // Exactly one user entry is added. If encryption is on but encodeContentBySM yields null
        // or an empty string, the plain userId is sent under the key "userId" instead.
        if (encryptedUserId.isNotNullOrEmpty()) {
            ext.add(AppletInfoReqExt("encryptedUserId", encryptedUserId!!))
        } else {
            ext.add(AppletInfoReqExt("userId", currentUserId))
        }
        if (finStoreConfig.encryptServerData) {
            // The same uuid is written into the request before it is signed and then handed to the
            // encrypted callback, so the reply is handled with the value the request carried.
            val uuid = UUID.randomUUID().toString()
            // fallbackApplet?.hashcode is null when there is no fallback, so the server receives
            // no previous hashcode to compare against.
            val call = RequestServices.getGlobalScope().getEncryptedAppletInfo(
                gSon.toJson(finStoreConfig),
                deviceId,
                fallbackApplet?.hashcode,
                mopQrCodeSign,
                AppletInfoReq(
                    finStoreConfig.apiServer,
                    codeId,
                    listOf(),
                    ext,
                    appType
                ).apply {
                    this.uuid = uuid
                    generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
            )
            handleEncryptedResponse(
                sceneType,
                isPreview,
                isForce,
                codeId,
                appType,
                sequence,
                fallbackApplet,
                call,
                uuid,
                onSuccess,
                onError
            )
        } else {
            // The plain path uses the app scope and sets no uuid, so the signature is computed
            // over a request without one.
            val call = RequestServices.getAppScope().getAppletInfo(
                gSon.toJson(finStoreConfig),
                deviceId,
                fallbackApplet?.hashcode,
                mopQrCodeSign,
                AppletInfoReq(
                    finStoreConfig.apiServer,
                    codeId,
                    listOf(),
                    ext,
                    appType
                ).apply {
                    generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
            )

            handleStoreResponse(
                sceneType,
                isPreview,
                isForce,
                codeId,
                appType,
                sequence,
                fallbackApplet,
                call,
                onSuccess,
                onError
            )
        }
    }

    /**
     * Asks the handler class named in finAppConfig for applet info, converts the answer to a
     * FinApplet of type LOCAL_INTERFACE and checks its project type before reporting success. A
     * synchronous call relies on the handler invoking onSuccess or onError, because onProgress
     * does not release the latch.
     */
    private fun fetchLocalApplet(
        isRestricted: Boolean,
        allowApplet: Boolean,
        appId: String,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        extraData: Map<String, Any>?,
        successCallback: (FinApplet) -> Unit,
        errorCallback: (ApiError) -> Unit,
        sync: Boolean
    ) {
        val handler = LocalInterfaceAppletHandlerLoader.load(finAppConfig.localInterfaceAppletHandlerClass)
        // With no loadable handler, the error 13021 is reported at once and the method returns
        // before any latch exists, so even a sync call does not block.
        if (handler == null) {
            errorCallback.invoke(
                ApiError.withError(
                    application.getLocalResString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null),
                    13021
                )
            )
            return
        }
        // Each terminal branch below counts down exactly once, including the project type
        // rejection, so await returns after the first answer.
        val rspCountDownLatch = CountDownLatch(1)
        val server = finStoreConfig.apiServer
        val request = IFinAppletRequest.fromLocalInterface(server, appId)
        // A blank appType leaves the request's type unset rather than passing an empty string to
        // FinAppletType.parse.
        if (appType.isNotBlank()) {
            request.setAppType(FinAppletType.parse(appType))
        }
        request.setExtraData(extraData)
        request.setStartParams(startParams)
        handler.getAppletInfo(application, request, object : FinCallback<FetchAppletInfo> {
            override fun onProgress(code: Int, message: String?) {}

            override fun onSuccess(result: FetchAppletInfo) {
                // The conversion is fed the applet cache, appType, apiServer and extraData, and no
                // hashcode, because a local answer has none.
                val localInfo = FetchAppletInfoConverter.convert(result).toFinApplet(
                    IFinAppletRequest.Type.LOCAL_INTERFACE.name,
                    null,
                    getRepository().getAppletCache(),
                    appType,
                    server,
                    extraData,
                    null
                )
                // A wrong project type is reported as error 11013 with the type in the message,
                // and successCallback is never called for it.
                if (isIncorrectProjectType(isRestricted, allowApplet, localInfo)) {
                    errorCallback.invoke(
                        ApiError.withError(
                            application.getLocalResString(R.string.fat_incorrect_project_type, localInfo.projectType),
                            11013
                        )
                    )
                    rspCountDownLatch.countDown()
                    return
                }
                successCallback.invoke(localInfo)
                rspCountDownLatch.countDown()
            }

            override fun onError(code: Int, msg: String?) {
                // A null message becomes an empty string, and the handler's code is used both as
                // the error code and as httpStatusCode.
                errorCallback.invoke(ApiError.withError(msg ?: "", code).apply {
                    httpStatusCode = code
                })
                rspCountDownLatch.countDown()
            }
        })
        // Blocks the caller until the handler has answered
        if (sync) {
            rspCountDownLatch.await()
        }
    }

    /**
     * Chooses one of three sources. A scan start goes to the local handler. The "review" type with
     * a usable version is fetched by exact version. Every other case goes to the gray version
     * endpoint with configMap.
     */
    fun loadAppletWithVersion(
        sceneType: Int,
        isPreview: Boolean,
        isForce: Boolean,
        isStartForScan: Boolean,
        appId: String,
        appType: String,
        version: Int?,
        fallbackApplet: FinApplet?,
        configMap: List<GrayAppletVersionConfig>?,
        startParams: FinAppInfo.StartParams?,
        extraData: Map<String, Any>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        if (isStartForScan) {
            // isPreview is passed as isRestricted and isForce as allowApplet, and sync is false,
            // so this returns without waiting for the handler.
            fetchLocalApplet(
                isPreview,
                isForce,
                appId,
                appType,
                startParams,
                extraData,
                onSuccess,
                onError,
                false
            )
        } else if (appType == "review" && !version.isLessThan(0)) {
            // By-version requests send appId, version and the current user id, and never send a
            // fallback hashcode or mopQrCodeSign.
            if (finStoreConfig.encryptServerData) {
                val uuid = UUID.randomUUID().toString()
                // Same rule as in loadApplet: a non-empty memberUserId wins over userId. This id
                // is sent as is, with no encryptUserId encoding.
                val currentUserId = if (finAppConfig.memberUserId.isNotNullOrEmpty()) {
                    finAppConfig.memberUserId
                } else {
                    finAppConfig.userId
                }
                val call = RequestServices.getGlobalScope().getEncryptedAppletInfoByVersion(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    AppletInfoVersionReq(
                        appId,
                        version!!,
                        currentUserId
                    ).apply {
                        this.uuid = uuid
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
                )
                handleEncryptedResponse(
                    sceneType,
                    isPreview,
                    isForce,
                    appId,
                    appType,
                    version,
                    fallbackApplet,
                    call,
                    uuid,
                    onSuccess,
                    onError
                )
            } else {
                val call = RequestServices.getAppScope()
                    .getAppletInfoByVersion(gSon.toJson(finStoreConfig), deviceId, appId, version!!)

                handleStoreResponse(
                    sceneType,
                    isPreview,
                    isForce,
                    appId,
                    appType,
                    version,
                    fallbackApplet,
                    call,
                    onSuccess,
                    onError
                )
            }
        } else {
            // The encrypted gray request is signed with generateSignV2 and leaves xUserId entries
            // as they are, while the plain branch below uses generateSign and may rewrite them.
            if (finStoreConfig.encryptServerData) {
                val uuid = UUID.randomUUID().toString()
                val call = RequestServices.getGlobalScope().getEncryptedGrayAppletVersion(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    fallbackApplet?.hashcode,
                    GrayAppletVersionReq(
                        appId,
                        configMap ?: emptyList(),
                        Exp()
                    ).apply {
                        this.uuid = uuid
                        generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
                )
                handleEncryptedResponse(
                    sceneType,
                    isPreview,
                    isForce,
                    appId,
                    appType,
                    version,
                    fallbackApplet,
                    call,
                    uuid,
                    onSuccess,
                    onError
                )
            } else {
                val call = RequestServices.getAppScope().getGrayAppletVersion(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    fallbackApplet?.hashcode,
                    GrayAppletVersionReq(
                        appId,
                        (configMap ?: emptyList()).also {
                            // The entries are changed in place, so the caller's configMap items
                            // keep the new key and value afterwards. For example, {key "xUserId",
                            // value 42} becomes {key "encryptedUserId", value the encoding of
                            // "42"}, while an entry whose value prints as empty is left untouched.
                            it.forEach { item ->
                                if (item.key == "xUserId" && finStoreConfig.encryptUserId) {
                                    val xUserId = item.value.toString()
                                    if (xUserId.isNotEmpty()) {
                                        item.key = "encryptedUserId"
                                        item.value = CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(xUserId)
                                    }
                                }
                            }
                        },
                        Exp()
                    ).apply {
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
                )

                handleStoreResponse(
                    sceneType,
                    isPreview,
                    isForce,
                    appId,
                    appType,
                    version,
                    fallbackApplet,
                    call,
                    onSuccess,
                    onError
                )
            }
        }
    }

    /**
     * Fills in the sequence only when the applet has none (0) and one was supplied. An applet at 0
     * with sequence 5 becomes 5, one already at 3 stays 3, and a null applet or null sequence
     * changes nothing.
     */
    internal fun applySequence(applet: FinApplet?, sequence: Int?) {
        if (applet != null) {
            if (applet.sequence == 0 && sequence != null) {
                applet.sequence = sequence
            }
        }
    }

    private fun handleEncryptedResponse(
        sceneType: Int,
        isPreview: Boolean,
        isForce: Boolean,
        appId: String,
        appType: String,
        sequence: Int?,
        fallbackApplet: FinApplet?,
        call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
        uuid: String,
        successCallback: (FinApplet) -> Unit,
        errorCallback: (ApiError) -> Unit
    ) {
        // The URL is taken from the built request before enqueueing, so failure events can report
        // it without touching the response.
        val url = call.request().url().toString()
        // Shared with the callback, which stores the failed response's body here so that the
        // recorded release event can read it.
        val errorBody = AtomicReference<String?>()
        // enqueue returns immediately; the callback reports through successCallback or
        // errorCallback later, on Retrofit's callback thread.
        call.enqueue(
            EncryptedStoreAppCallback(
                this,
                uuid,
                appType,
                errorCallback,
                fallbackApplet,
                isPreview,
                isForce,
                sequence,
                successCallback,
                errorBody,
                appId,
                url,
                sceneType
            )
        )
    }

    /**
     * Same as handleEncryptedResponse for unencrypted replies, without the uuid.
     */
    private fun handleStoreResponse(
        sceneType: Int,
        isPreview: Boolean,
        isForce: Boolean,
        appId: String,
        appType: String,
        sequence: Int?,
        fallbackApplet: FinApplet?,
        call: Call<ApiResponse<FinStoreApp>>,
        successCallback: (FinApplet) -> Unit,
        errorCallback: (ApiError) -> Unit
    ) {
        val url = call.request().url().toString()
        val errorBody = AtomicReference<String?>()
        call.enqueue(
            StoreAppCallback(
                this,
                appType,
                fallbackApplet,
                isPreview,
                isForce,
                errorCallback,
                sequence,
                successCallback,
                errorBody,
                appId,
                url,
                sceneType
            )
        )
    }

    /**
     * Looks up the DomainCrtDatabase instance for this application on every call; callbacks use it
     * to reach the applet cache.
     */
    internal fun getRepository(): DomainCrtDatabase {
        return DomainCrtDatabase.getInstance(application)
    }

    internal fun recordReleaseEvent(
        appId: String,
        loadFinishTime: String,
        sequence: Int,
        appType: String,
        success: Boolean,
        requestId: String,
        msg: String,
        server: String,
        url: String,
        errorBody: String?,
        time: Long,
        sceneType: Int
    ) {
        // Only "release" loads are recorded; review, trial or any other type returns without an
        // event.
        if (appType != "release") {
            return
        }
        eventRecorder.recordAppletInfoEvent(appId, loadFinishTime, sequence, success, requestId, msg, server, url, errorBody, time, sceneType)
    }

    companion object {

        /**
         * Returns true when the applet's project type may not be opened in this mode.
         */
        fun isIncorrectProjectType(
            isRestricted: Boolean,
            allowApplet: Boolean,
            finApplet: FinApplet
        ): Boolean {
            // Restricted mode accepts components, and accepts applets only when allowApplet is
            // true. With isRestricted true, an applet that is not a component and allowApplet
            // false gives !(true && false) && !false, which is true and so is rejected.
            // Unrestricted mode rejects components only.
            return if (isRestricted) {
                !(finApplet.isApplet && allowApplet) && !finApplet.isComponent
            } else {
                finApplet.isComponent
            }
        }
    }
}
