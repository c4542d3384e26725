/*
 * Adapts a Retrofit callback for a map of integer settings into two plain functions: a successful
 * HTTP response passes its data, which may be null, to onSuccess, while transport failures and
 * unsuccessful responses go to onError.
 */
package com.syvonix.lib.applet.api.subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

class ScopeSettingsCallback(
    val onSuccess: (Map<String, Int>?) -> Unit,
    val onError: (Throwable, ApiError?) -> Unit
) : Callback<ApiResponse<Map<String, Int>>> {
    override fun onFailure(call: Call<ApiResponse<Map<String, Int>>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
        onError(t, null)
    }

    override fun onResponse(
        call: Call<ApiResponse<Map<String, Int>>>,
        response: Response<ApiResponse<Map<String, Int>>>
    ) {
        if (response.isSuccessful()) {
            val apiResponse = response.body() as ApiResponse<Map<String, Int>?>
            val resp = apiResponse.data
            onSuccess(resp)
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            // The message uses the API's errorMsg, or the raw body error when that is blank, and
            // the parsed ApiError is passed along so handlers can check its code.
            val error = ApiError.convert(response)
            onError(
                Throwable(error.errorMsg.ifBlank { error.bodyError }),
                error
            )
        }
    }

}
