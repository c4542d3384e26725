/*
 * Handles the reply to the resend that StateChangeCallback enqueues after a non-2xx reply, and
 * reports the outcome through the parent's resultCallback. On success it records targetAppId and
 * targetPath as not favorite in the parent's manager. Both kinds of failure call onError, and
 * nothing is resent from here.
 */
package com.syvonix.lib.applet.favorite

import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.favorite.model.FavoriteStateEntry
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

internal class StateChangeRetryCallback(private val parent: StateChangeCallback) : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
    override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
        // A transport failure is reported with code -3 and the throwable's localized message,
        // which may be null.
        parent.resultCallback.onError(-3, t.localizedMessage)
    }

    override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, response: HttpResponse<ApiResponse<AppletFavoriteStateChangeResp>>) {
        if (response.isSuccessful()) {
            val responseInfo = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
            val entry = FavoriteStateEntry(parent.targetAppId, parent.targetPath, false)
            val favorite = parent.manager.lookupFavorite(parent.targetAppId, parent.targetPath)
            if (favorite != null) {
                parent.manager.favorites.remove(favorite)
            }
            // The old entry is replaced before onSuccess runs, which keeps one entry per target
            // pair and lets the caller read the new state.
            parent.manager.favorites.add(entry)
            parent.resultCallback.onSuccess(null)
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            val error = ApiError.convert(response)
            val errorMsg = error.errorMsg
            val exception = Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg)
            if (error != null) {
                // The code and message come from ApiError, which is given the parent host's
                // activity; the other branch reports code -3 with the message chosen above.
                parent.resultCallback.onError(
                        error.getErrorLocalCode(parent.host.activity),
                        error.getErrorMsg(parent.host.activity)
                )
            } else {
                parent.resultCallback.onError(-3, exception.localizedMessage)
            }
        }
    }

}
