/*
 * Handles the reply to a favorite-list request and, if the first attempt fails, sends the same
 * list request once more through RequestServices.getAppScope(). A successful first reply goes to
 * successCallback. A successful second reply goes to retrySuccessCallback. A failed second attempt
 * ends in failureCallback. The retry's own handlers never resend, so at most two requests are made
 * for one first attempt.
 */
package com.syvonix.lib.applet.favorite

import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.client.FinStoreConfig
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

/**
 * page and pageSize may be null, and the retry then falls back to defaults. For example, page=null
 * with pageSize=20 resends page 1 with size 20. storeConfig is sent as its Gson JSON text.
 */
internal class FavoriteListCallback(
    private val successCallback: (FavoriteAppletListResp?) -> Unit,
    private val storeConfig: FinStoreConfig,
    private val appId: String,
    private val path: String,
    private val page: Int?,
    private val pageSize: Int?,
    private val retrySuccessCallback: (FavoriteAppletListResp?) -> Unit,
    private val failureCallback: () -> Unit
) : ApiCallback<ApiResponse<FavoriteAppletListResp>> {

    /**
     * A transport failure, where no HTTP reply arrived, is not reported to the caller here; it
     * starts the single retry instead.
     */
    override fun onFailure(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
        // The retry builds a new request from the stored fields rather than from call, with page
        // defaulting to 1 and pageSize to 10.
        RequestServices.getAppScope().getFavoriteList(gSon.toJson(storeConfig), appId, path, page ?: 1, pageSize ?: 10)
                .enqueue(object : ApiCallback<ApiResponse<FavoriteAppletListResp>> {
                    override fun onResponse(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, response: HttpResponse<ApiResponse<FavoriteAppletListResp>>) {
                        // On a 2xx reply the body is cast to a non-null ApiResponse, so an empty
                        // body makes the cast throw; data itself may be null and is passed on as
                        // it is.
                        if (response.isSuccessful()) {
                            val data = (response.body() as ApiResponse<FavoriteAppletListResp>).data
                            retrySuccessCallback(data)
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            // The message prefers errorMsg and falls back to bodyError when
                            // errorMsg is blank; for example, an errorMsg of " " picks bodyError.
                            val error = ApiError.convert(response)
                            val errorMsg = error.errorMsg
                            val exception = Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg)
                            // failureCallback takes no arguments, so the caller learns only that
                            // both attempts failed, not why.
                            failureCallback()
                        }
                    }

                    // A transport failure of the retry also ends in failureCallback, and no third
                    // attempt is made.
                    override fun onFailure(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        failureCallback()
                    }
                })
    }

    /**
     * For the first attempt, any non-2xx status leads to the retry, not only server errors.
     */
    override fun onResponse(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, response: HttpResponse<ApiResponse<FavoriteAppletListResp>>) {
        if (response.isSuccessful()) {
            val data = (response.body() as ApiResponse<FavoriteAppletListResp>).data
            // First-attempt data goes to successCallback, kept apart from retrySuccessCallback,
            // which lets a caller tell which attempt answered.
            successCallback(data)
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            val error = ApiError.convert(response)
            val errorMsg = error.errorMsg
            val exception = Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg)
            // This is the same single retry as in onFailure, with the same page and pageSize
            // defaults.
            RequestServices.getAppScope().getFavoriteList(gSon.toJson(storeConfig), appId, path, page ?: 1, pageSize ?: 10)
                    .enqueue(object : ApiCallback<ApiResponse<FavoriteAppletListResp>> {
                        override fun onResponse(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, response: HttpResponse<ApiResponse<FavoriteAppletListResp>>) {
                            if (response.isSuccessful()) {
                                val data = (response.body() as ApiResponse<FavoriteAppletListResp>).data
                                retrySuccessCallback(data)
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                val error = ApiError.convert(response)
                                val errorMsg = error.errorMsg
                                val exception = Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg)
                                failureCallback()
                            }
                        }

                        override fun onFailure(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
                            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            failureCallback()
                        }
                    })
        }
    }
}
