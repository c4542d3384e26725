/*
 * Adapts a Retrofit callback for a one-piece netdisk upload to two FinCallback listeners. If the
 * HTTP reply succeeds and its ApiResponse is ok with data, the data goes to
 * successCallback.onSuccess. If the HTTP reply succeeds but the API result fails, the error goes
 * to successCallback.onError, with its message resolved through successContext. Transport failures
 * and non-2xx replies go to errorCallback, with messages resolved through errorContext.
 */
package com.syvonix.lib.applet.netdisk

import android.content.Context
import com.syvonix.lib.applet.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

class NetDiskOnePieceUploadCallback(
    private val successCallback: FinCallback<NetDiskUploadResponse>,
    private val successContext: Context,
    private val errorCallback: FinCallback<NetDiskUploadResponse>,
    private val errorContext: Context
) : Callback<ApiResponse<NetDiskUploadResponse>> {

    override fun onFailure(call: Call<ApiResponse<NetDiskUploadResponse>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
        // Every transport-level failure is reported as code 12000 with the localized network-error
        // string, whatever the Throwable was.
        errorCallback.onError(
            12000,
            getLocalResString(errorContext, R.string.fin_applet_error_code_net_work_error)
        )
    }

    override fun onResponse(
        call: Call<ApiResponse<NetDiskUploadResponse>>,
        response: Response<ApiResponse<NetDiskUploadResponse>>
    ) {
        if (response.isSuccessful()) {
            val data = response.body() as ApiResponse<NetDiskUploadResponse>
            // Both checks are needed, since an ok result with null data is still treated as an
            // error mapped from errcode.
            if (data.isOk() && data.data != null) {
                successCallback.onSuccess(data.data)
            } else {
                val error = ApiError.getError(successContext, data.errcode)
                successCallback.onError(error.errCode, error.message)
            }
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            val throwable: ApiError? = ApiError.convert(response)
            // Uses errorMsg when it is non-blank and falls back to bodyError otherwise.
            val errorMsg = throwable?.errorMsg?.takeIf { it.isNotBlank() } ?: (throwable?.bodyError)
            val exception = Throwable(errorMsg)
            // A 404 skips localization and reports a fixed message, while a null ApiError falls
            // through to the 12000 network error.
            if (throwable?.errorCode == 404) {
                errorCallback.onError(404, "URL Not Found 404")
            } else {
                throwable?.let {
                    errorCallback.onError(
                        it.getErrorLocalCode(errorContext),
                        it.getErrorMsg(errorContext)
                    )
                } ?: errorCallback.onError(
                    12000,
                    getLocalResString(errorContext, R.string.fin_applet_error_code_net_work_error)
                )
            }
        }
    }
}
