/*
 * Handles the reply to a favorite state-change request, and on failure resends it once through
 * removeFavorite. On success it records appId and path as not favorite in the manager's list, then
 * calls callback. On failure it passes itself to a retry handler. That handler reads manager,
 * targetAppId, targetPath, resultCallback and host from this object and reports through
 * resultCallback, not callback.
 */
package com.syvonix.lib.applet.favorite

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.api2.RequestServices
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.favorite.model.FavoriteStateEntry
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

/**
 * The public vals exist for StateChangeRetryCallback and StateChangeRetryFailureCallback to read.
 * storeConfig and request are kept so that the resend repeats the same body.
 */
internal class StateChangeCallback(val manager: FavoriteManager,
                                   private val appId: String,
                                   private val path: String,
                                   private val callback: FinCallback<Any?>,
                                   unusedManager: FavoriteManager,
                                   private val storeConfig: FinStoreConfig,
                                   private val request: AppletFavoriteStateChangeReq,
                                   val targetAppId: String,
                                   val targetPath: String,
                                   val resultCallback: FinCallback<Any?>,
                                   val host: Host) : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
    /**
     * A transport failure resends the same request to removeFavorite, with storeConfig as Gson
     * JSON; StateChangeRetryFailureCallback handles that reply.
     */
    override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")

        RequestServices.getAppScope().removeFavorite(gSon.toJson(storeConfig), request)
                .enqueue(StateChangeRetryFailureCallback(this))
    }

    override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, response: HttpResponse<ApiResponse<AppletFavoriteStateChangeResp>>) {
        if (response.isSuccessful()) {
            val responseInfo = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
            // The entry is stored as false and replaces any earlier entry for appId and path. The
            // list changes before callback.onSuccess runs, so the caller already sees the new
            // state.
            val entry = FavoriteStateEntry(appId, path, false)
            val favorite = manager.lookupFavorite(appId, path)
            if (favorite != null) {
                manager.favorites.remove(favorite)
            }
            manager.favorites.add(entry)
            callback.onSuccess(null)
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            val error = ApiError.convert(response)
            val errorMsg = error.errorMsg
            val exception = Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg)

            // A non-2xx reply also resends once, and StateChangeRetryCallback handles the reply.
            RequestServices.getAppScope().removeFavorite(gSon.toJson(storeConfig), request)
                    .enqueue(StateChangeRetryCallback(this))
        }
    }
}
