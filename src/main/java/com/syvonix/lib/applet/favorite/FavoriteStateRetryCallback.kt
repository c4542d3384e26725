/*
 * Applies a favorite-state reply to the shared favorites list of the parent
 * FavoriteStateCallback's manager, keyed by the parent's userId and appId. It notifies no caller.
 * Failures are only logged, and a reply whose data is null leaves the list unchanged.
 */
package com.syvonix.lib.applet.favorite

import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.favorite.model.FavoriteStateEntry
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

internal class FavoriteStateRetryCallback(private val parent: FavoriteStateCallback) : ApiCallback<ApiResponse<AppletFavoriteStateResp>> {

    /**
     * A transport failure ends with a log line, and the manager's list keeps its previous entry.
     */
    override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
    }

    override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateResp>>, response: HttpResponse<ApiResponse<AppletFavoriteStateResp>>) {
        if (response.isSuccessful()) {
            val data = (response.body() as ApiResponse<AppletFavoriteStateResp>).data
            data?.let { it ->
                val isFavorite = it.isFavorite
                // The old entry for the same key is removed before the new one is added, so the
                // list keeps one entry per userId and appId instead of collecting duplicates.
                val entry = FavoriteStateEntry(parent.userId, parent.appId, isFavorite)
                val favorite = parent.manager.lookupFavorite(parent.userId, parent.appId)
                if (favorite != null) {
                    parent.manager.favorites.remove(favorite)
                }
                parent.manager.favorites.add(entry)
            }
        } else {
            // A non-2xx reply is only logged; the favorites list is left as it was.
            FLog.d("RestUtil", "response is not successful:$response")
            val error = ApiError.convert(response)
            val errorMsg = error.errorMsg
            val exception = Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg)
        }
    }

}
