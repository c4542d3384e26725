/*
 * Handles the HTTP result of a batch applet-info request. A successful response passes its data,
 * which may be null, to handler, and only that path continues toward downloading. Transport
 * failures and unsuccessful responses end the request through callback.onError with a localized
 * message.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.R
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp

internal class DownloadAppletsBatchCallback(
    private val handler: (resp: GrayAppletVersionBatchResp?) -> Unit,
    private val callback: FinSimpleCallback<List<AppletDownLoadInfo>>,
    private val context: Context
) : ApiCallback<ApiResponse<GrayAppletVersionBatchResp>> {

    override fun onFailure(call: ApiCall<ApiResponse<GrayAppletVersionBatchResp>>, e: Throwable) {
        FLog.d("RestUtil","request onFailure:${e.localizedMessage}")
        FLog.e("FinStoreImpl", "downloadApplets ${e.localizedMessage}")
        // A transport failure carries no server error body, so the fixed code 12005 with the
        // localized fetch-failed string is reported.
        callback.onError(
            12005,
            getLocalResString(context, R.string.fin_applet_error_code_get_applets_info_failed)
                .defaultIfEmpty()
        )
    }

    override fun onResponse(
        call: ApiCall<ApiResponse<GrayAppletVersionBatchResp>>,
        response: HttpResponse<ApiResponse<GrayAppletVersionBatchResp>>
    ) {
        if (response.isSuccessful) {
            // The body is cast to the response type, and its data may be null, so handler must
            // accept null.
            handler.invoke((response.body() as ApiResponse<GrayAppletVersionBatchResp>).data)
        } else {
            FLog.d("RestUtil","response is not successful:$response")
            val error = ApiError.convert(response)
            FLog.e(
                "FinStoreImpl", "downloadApplets ${Throwable(error?.errorMsg.takeIf {
                    !it.isNullOrBlank()
                } ?: error?.bodyError).localizedMessage}"
            )
            // When the response converts to an ApiError, its own localized code and message are
            // reported. Otherwise the same 12005 fallback used for a transport failure applies.
            if (error != null) {
                callback.onError(
                    error.getErrorLocalCode(context),
                    error.getErrorMsg(context)
                )
            } else {
                callback.onError(
                    12005,
                    getLocalResString(context, R.string.fin_applet_error_code_get_applets_info_failed)
                        .defaultIfEmpty()
                )
            }
        }
    }

}
