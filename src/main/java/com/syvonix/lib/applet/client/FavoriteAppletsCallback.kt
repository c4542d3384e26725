/*
 * Handles the result of a favorite-applet list request, giving the data to the caller's
 * FinCallback on success. On a transport failure, or on a non-2xx HTTP answer, it issues a
 * getFavoriteList request through AppletApiProvider. That request serializes finStoreConfig to
 * JSON with gSon and reuses the stored user ids and paging values. The follow-up result goes to
 * one of two separate callbacks, picked by the kind of failure. Each receives this instance so it
 * can read the same internal fields.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.remote.api.AppletApiProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse

class FavoriteAppletsCallback internal constructor(
    internal val manager: FinAppManager,
    internal val callback: FinCallback<FavoriteAppletListResp>,
    internal val finStoreConfig: FinStoreConfig,
    internal val userId: String,
    internal val encryptedUserId: String,
    internal val favoriteAppletListRequest: FavoriteAppletListRequest,
) :
    ApiCallback<ApiResponse<FavoriteAppletListResp>> {
    /**
     * Reached when no HTTP response is obtained, for example on a network or conversion error; t
     * itself is not inspected.
     */
    override fun onFailure(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
        AppletApiProvider.getApi().getFavoriteList(
            gSon.toJson(finStoreConfig),
            userId,
            encryptedUserId,
            favoriteAppletListRequest.pageNo,
            favoriteAppletListRequest.pageSize
        ).enqueue(FavoriteAppletsFallbackCallback(this))
    }

    override fun onResponse(
        call: ApiCall<ApiResponse<FavoriteAppletListResp>>,
        response: HttpResponse<ApiResponse<FavoriteAppletListResp>>
    ) {
        if (response.isSuccessful()) {
            callback.onSuccess(response.body()!!.data)
        } else {
            AppletApiProvider.getApi().getFavoriteList(
                gSon.toJson(finStoreConfig),
                userId,
                encryptedUserId,
                favoriteAppletListRequest.pageNo,
                favoriteAppletListRequest.pageSize
            ).enqueue(FavoriteAppletsErrorAnswerFallbackCallback(this))
        }
    }
}
