package com.syvonix.lib.applet.api.subscribe

import com.syvonix.lib.applet.f.e.b
import com.syvonix.lib.applet.f.e.d
import com.syvonix.lib.applet.f.e.l
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

class ScopeSettingsCallback(
    val onSuccess: (Map<String, Int>?) -> Unit,
    val onError: (Throwable, ApiError?) -> Unit
) : d<ApiResponse<Map<String, Int>>> {
    override fun onFailure(call: b<ApiResponse<Map<String, Int>>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
        onError(t, null)
    }

    override fun onResponse(
        call: b<ApiResponse<Map<String, Int>>>,
        response: l<ApiResponse<Map<String, Int>>>
    ) {
        if (response.d()) {
            val apiResponse = response.a() as ApiResponse<Map<String, Int>?>
            val resp = apiResponse.data
            onSuccess(resp)
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            val error = ApiError.convert(response)
            onError(
                Throwable(error.errorMsg.ifBlank { error.bodyError }),
                error
            )
        }
    }

}
