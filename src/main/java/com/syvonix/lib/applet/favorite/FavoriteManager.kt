/*
 * Keeps an in-memory cache of per-user, per-applet favorite flags and sends the remote sync, add,
 * remove and list requests through RequestServices.getAppScope() with Retrofit enqueue. Each
 * public request first checks its preconditions (store not offline, applet type "release",
 * non-empty user id). It then sends either the plain user id or its encodeContentBySM form,
 * depending on finStoreConfig.encryptUserId. For adding, AddFavoriteCallback stores a true entry
 * in favorites on success; after a transport failure or a non-success response it sends the same
 * signed request once more, and a nested callback reports the final result. The only instance
 * comes from the lazy companion property, so every caller shares one favorites list.
 */
package com.syvonix.lib.applet.favorite

import com.syvonix.lib.applet.client.FinStoreConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.favorite.model.FavoriteStateEntry
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.utils.CryptoUtil
import java.util.Vector
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * The constructor is private, so the instance in the companion is the only FavoriteManager there
 * is.
 */
class FavoriteManager private constructor() {

    /**
     * Holds at most one entry per (userId, appId) pair, because the add path removes any old match
     * before it adds. The key is always the plain user id, never the encoded one.
     */
    internal val favorites = Vector<FavoriteStateEntry>()

    companion object {
        // Kotlin's default lazy mode is synchronized, so the manager is created once, on first
        // access, even when several threads reach it together.
        val instance: FavoriteManager by lazy { FavoriteManager() }
    }

    /**
     * Returns null when either id is null or when no entry matches. Otherwise it returns the first
     * entry whose userId and appId are both equal.
     */
    internal fun lookupFavorite(userId: String?, appId: String?): FavoriteStateEntry? {
        var ret: FavoriteStateEntry? = null
        if (userId != null && appId != null) {
            ret = favorites.firstOrNull { it.userId == userId && it.appId == appId }
        }
        return ret
    }

    /**
     * 同步收藏状态
     */
    fun syncFavorites(host: Host) {
        val finAppInfo = host.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        // Offline stores and non-release applets skip syncing silently; no callback exists to
        // report the skip.
        if (finStoreConfig.isOffline || finAppInfo.appType != "release") {
            return
        }
        val finAppConfig = host.finAppConfig
        val uiConfig = finAppConfig.uiConfig
        // A hidden favorite menu also stops the sync.
        if (uiConfig.isHideFavoriteMenu) {
            return
        }
        // A null user id is mapped to "" so that one isNotEmpty check covers both null and empty.
        val userId = finAppConfig.userId ?: ""
        val appId = host.appId
        if (userId.isNotEmpty() && appId.isNotEmpty()) {
            // Exactly one of the two ids sent carries the user. Example: for userId "u1" with
            // encryptUserId false, userId="u1" and encryptUserId="". When encryptUserId is true,
            // userId becomes "" and encryptUserId holds the encoded "u1".
            val enEncodeUserId = AtomicReference<String?>("")
            val newuserId = AtomicReference<String?>(userId)
            if (finStoreConfig.encryptUserId) {
                enEncodeUserId.set(CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(userId))
                newuserId.set("")
            }
            // FavoriteStateCallback receives the plain userId and appId as well as the id values
            // actually sent, each wrapped in a Ref.ObjectRef with null turned into "".
            RequestServices
                .getAppScope()
                .syncFavorites(
                    json = gSon.toJson(finStoreConfig),
                    appId = appId,
                    userId = newuserId.get() as String,
                    encryptUserId = enEncodeUserId.get() as String
                )
                .enqueue(FavoriteStateCallback(this, userId, appId, finStoreConfig, appId,
                    Ref.ObjectRef<String>().apply { element = newuserId.get().orEmpty() },
                    Ref.ObjectRef<String>().apply { element = enEncodeUserId.get().orEmpty() }, userId))
        }
    }

    /**
     * 获取小程序是否收藏状态
     * @return 是否已收藏 null:未获取
     */
    fun isFavorite(userId: String?, appId: String?): Boolean? {
        // Null means no entry is cached for this pair yet, which is different from false (cached
        // as not favorite).
        return lookupFavorite(userId, appId)?.favorite
    }

    /**
     * 收藏当前小程序
     */
    fun addFavorite(host: Host, callback: FinCallback<Any>) {
        // Adds the host's own applet; addFavoriteForApp lets a caller name another appId.
        addFavoriteForApp(host.appId, host, callback)
    }

    /**
     * The offline and release checks read the host's store config and type even when appId is for
     * another applet. Failures return -1 (not release or offline) and -2 (empty user id) before
     * any request is made.
     */
    fun addFavoriteForApp(appId: String, host: Host, callback: FinCallback<Any>) {
        val finAppInfo = host.finAppInfo
        if (finAppInfo.finStoreConfig.isOffline || finAppInfo.appType != "release") {
            callback.onError(-1, "Applet not release type!")
            return
        }
        val userId = host.finAppConfig.userId ?: ""
        var reqUserId = ""
        var encryptUserId = ""

        if (userId.isEmpty()) {
            callback.onError(-2, "User id must not be empty!")
            return
        }

        val finStoreConfig = finAppInfo.finStoreConfig
        // As in syncFavorites, only one of reqUserId and encryptUserId ends up non-empty.
        if (finStoreConfig.encryptUserId) {
            encryptUserId = CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(userId)
        } else {
            reqUserId = userId
        }

        val req = AppletFavoriteStateChangeReq(appId, reqUserId, encryptUserId)
        // The request is signed with the store's sdkSecret and cryptType after the ids are set.
        // AddFavoriteCallback later resends this same signed req object rather than building a new
        // one.
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        RequestServices
            .getAppScope()
            .addFavorite(json = gSon.toJson(finStoreConfig), req = req)
            .enqueue(AddFavoriteCallback(userId, appId, callback, finStoreConfig, req, host))
    }

    /**
     * 获取收藏列表
     */
    fun getFavoriteList(
        host: Host,
        page: Int?,
        size: Int?,
        onSuccess: (FavoriteAppletListResp?) -> Unit,
        onError: () -> Unit
    ) {
        // Unlike add and remove, listing has no offline or release check; only an empty user id
        // fails, through onError.
        var userId = host.finAppConfig.userId ?: ""
        var encryptUserId = ""
        if (userId.isEmpty()) {
            onError()
            return
        }

        val finStoreConfig = host.finAppInfo.finStoreConfig
        // userId is cleared here, so both the request and FavoriteListCallback see "" in place of
        // the plain id.
        if (finStoreConfig.encryptUserId) {
            encryptUserId = CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(userId)
            userId = ""
        }

        // A null page becomes 1 and a null size becomes 10 in the request. FavoriteListCallback
        // still receives the original nullable page and size.
        RequestServices
            .getAppScope()
            .getFavoriteList(
                json = gSon.toJson(finStoreConfig),
                userId = userId,
                encryptUserId = encryptUserId,
                page = page ?: 1,
                size = size ?: 10
            )
            .enqueue(FavoriteListCallback(onSuccess, finStoreConfig, userId, encryptUserId, page, size, onSuccess, onError))
    }

    /**
     * 取消收藏当前小程序
     */
    fun removeFavorite(host: Host, callback: FinCallback<Any?>, appId: String = host.appId) {
        // appId defaults to the host's applet. Error codes -1 and -2 match addFavoriteForApp.
        val finAppInfo = host.finAppInfo
        if (finAppInfo.finStoreConfig.isOffline || finAppInfo.appType != "release") {
            callback.onError(-1, "Applet not release type!")
            return
        }

        val userId = host.finAppConfig.userId ?: ""
        var reqUserId = ""
        var encryptUserId = ""
        if (userId.isEmpty()) {
            callback.onError(-2, "User id must not be empty!")
            return
        }

        val finStoreConfig = finAppInfo.finStoreConfig
        if (finStoreConfig.encryptUserId) {
            encryptUserId = CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(userId)
        } else {
            reqUserId = userId
        }

        val req = AppletFavoriteStateChangeReq(appId, reqUserId, encryptUserId)
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

        // The plain userId, not the encoded one, is passed to StateChangeCallback together with
        // req and host, the same key that AddFavoriteCallback uses for favorites.
        RequestServices
            .getAppScope()
            .removeFavorite(
                json = gSon.toJson(finStoreConfig),
                req = req
            )
            .enqueue(StateChangeCallback(this, userId, appId, callback, this, finStoreConfig, req, userId, appId, callback, host))

    }

    /**
     * An inner class, so it can reach favorites and lookupFavorite directly. It keeps
     * finStoreConfig and req so it can send the request again.
     */
    inner class AddFavoriteCallback(
        private val userId: String,
        private val appId: String,
        private val callback: FinCallback<Any>,
        private val finStoreConfig: FinStoreConfig,
        private val req: AppletFavoriteStateChangeReq,
        private val host: Host
    ) : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
        /**
         * After a transport failure the identical add request goes out once more.
         * RemoveFavoriteRetryCallback handles that attempt, and it sends nothing further.
         */
        override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
            RequestServices
                .getAppScope()
                .addFavorite(json = gSon.toJson(finStoreConfig), req = req)
                .enqueue(RemoveFavoriteRetryCallback())
        }

        override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
            // Success is decided by the HTTP status alone. The entry is replaced with
            // favorite=true and the caller gets onSuccess(null).
            if (response.isSuccessful()) {
                val ret = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                val favoriteStateEntry = FavoriteStateEntry(userId, appId, true)
                // Removing the old match first keeps a single entry per pair; otherwise
                // lookupFavorite could return a stale flag that was added earlier.
                lookupFavorite(userId, appId)?.let {
                    favorites.remove(it)
                }
                favorites.add(favoriteStateEntry)
                callback.onSuccess(null)
            } else {
                FLog.d("RestUtil", "response is not successful:$response")
                // The converted error is not given to the caller here. The request is resent, and
                // the caller learns the outcome only from AddFavoriteFailureCallback.
                val error = ApiError.convert(response)
                val errMsg = error?.errorMsg
                val throwable = Throwable(errMsg.takeIf { !it.isNullOrBlank() } ?: error?.bodyError)
                RequestServices
                    .getAppScope()
                    .addFavorite(json = gSon.toJson(finStoreConfig), req = req)
                    .enqueue(AddFavoriteFailureCallback())
            }
        }

        /**
         * Handles the second add attempt that follows a transport failure. A failure here ends the
         * flow with code -3 and the throwable's message.
         */
        inner class RemoveFavoriteRetryCallback() : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                callback.onError(-3, t.localizedMessage)
            }

            override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
                // Uses the same cache update as the first attempt, so a success on the second try
                // leaves the same state.
                if (response.isSuccessful()) {
                    val ret = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                    val favoriteStateEntry = FavoriteStateEntry(userId, appId, true)
                    lookupFavorite(userId, appId)?.let {
                        favorites.remove(it)
                    }
                    favorites.add(favoriteStateEntry)
                    callback.onSuccess(null)
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val error = ApiError.convert(response)
                    val errMsg = error?.errorMsg
                    val throwable = Throwable(errMsg.takeIf { !it.isNullOrBlank() } ?: error?.bodyError)
                    // When ApiError.convert yields an error, the code and message are localized
                    // through host.activity. Only a null conversion falls back to -3 with the
                    // error text.
                    if (error != null) {
                        callback.onError(
                            error.getErrorLocalCode(host.activity),
                            error.getErrorMsg(host.activity)
                        )
                    } else {
                        callback.onError(-3, throwable.localizedMessage)
                    }
                }
            }
        }

        /**
         * Handles the second add attempt that follows a non-success first response. Its handling
         * matches RemoveFavoriteRetryCallback, and neither one sends a third request.
         */
        inner class AddFavoriteFailureCallback() : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                callback.onError(-3, t.localizedMessage)
            }

            override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
                // A success on this attempt stores favorite=true, exactly as the first attempt
                // would have.
                if (response.isSuccessful()) {
                    val ret = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                    val favoriteStateEntry = FavoriteStateEntry(userId, appId, true)
                    lookupFavorite(userId, appId)?.let {
                        favorites.remove(it)
                    }
                    favorites.add(favoriteStateEntry)
                    callback.onSuccess(null)
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val error = ApiError.convert(response)
                    val errMsg = error?.errorMsg
                    val throwable = Throwable(errMsg.takeIf { !it.isNullOrBlank() } ?: error?.bodyError)
                    // The error is reported only here, after the second attempt, using the same
                    // localized-or-fallback choice as the other nested callback.
                    if (error != null) {
                        callback.onError(
                            error.getErrorLocalCode(host.activity),
                            error.getErrorMsg(host.activity)
                        )
                    } else {
                        callback.onError(-3, throwable.localizedMessage)
                    }
                }
            }
        }
    }

}
