/*
 * Handles the reply to a favorite-state request for one user and applet, keeping the manager's
 * favorites list in step with the server. When the reply carries data, any entry that
 * lookupFavorite finds for the same userId and appId is removed and a fresh FavoriteStateEntry is
 * added. A network failure, or a reply that takes the else branch, sends fetchFavoriteState again
 * through the app-scope RequestServices. The retry uses the same store config and credentials, and
 * this instance is handed to a retry callback.
 */
package com.syvonix.lib.applet.favorite

import com.syvonix.lib.applet.client.FinStoreConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.favorite.model.FavoriteStateEntry
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import kotlin.text.isBlank
import kotlin.jvm.internal.Ref

internal class FavoriteStateCallback(
    val manager: FavoriteManager,
    val userId: String,
    val appId: String,
    val finStoreConfig: FinStoreConfig,
    val sdkKey: String,
    val keyRef: Ref.ObjectRef<String>,
    val valueRef: Ref.ObjectRef<String>,
    val fingerprint: String
) : Callback<ApiResponse<AppletFavoriteStateResp>> {
    override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
        // keyRef and valueRef are read when the retry is sent, so it uses whatever their elements
        // hold now, not what they held when this callback was built.
        RequestServices.getAppScope()
            .syncFavorites(
                gSon.toJson(finStoreConfig),
                sdkKey,
                keyRef.element,
                valueRef.element
            )
            .enqueue(FavoriteStateRetryFailureCallback(this))
    }

    override fun onResponse(
        call: Call<ApiResponse<AppletFavoriteStateResp>>,
        response: Response<ApiResponse<AppletFavoriteStateResp>>
    ) {
        if (response.isSuccessful()) {
            // 处理状态
            val apiResponse =
                response.body() as ApiResponse<AppletFavoriteStateResp>
            // A reply without data changes nothing in the cache.
            apiResponse.data?.let {
                val isFavorite = it.isFavorite
                val favoriteStateEntry =
                    FavoriteStateEntry(userId, appId, isFavorite)
                // Removing first avoids a duplicate for the pair; the new entry is added even when
                // the state has not changed.
                manager.lookupFavorite(userId, appId)?.let { entry ->
                    manager.favorites.remove(entry)
                }
                manager.favorites.add(favoriteStateEntry)
            }
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            val apiError = ApiError.convert(response)
            val error =
                if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg
            Throwable(error)

            RequestServices.getAppScope()
                .syncFavorites(
                    gSon.toJson(finStoreConfig),
                    sdkKey,
                    keyRef.element,
                    valueRef.element
                )
                .enqueue(FavoriteStateRetryCallback(this))
        }

    }
}
