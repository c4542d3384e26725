/*
 * Handles the Retrofit response for the applet privacy-setting request. A successful HTTP response
 * saves its non-null data to PrivacySettingCache. Network failures and error responses are only
 * logged, and in both cases the cache is left unchanged.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.cache.PrivacySettingCache
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivacySetting

class PrivacySettingCallback(
    private val cache: PrivacySettingCache
) : ApiCallback<ApiResponse<PrivacySetting>> {

    /**
     * Called for network or conversion failures; the failure is logged under both tags and nothing
     * is retried or rethrown.
     */
    override fun onFailure(call: ApiCall<ApiResponse<PrivacySetting>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
        FLog.e("FinAppletLoader", "getAppletPrivacySetting fail", t)
    }

    override fun onResponse(
        call: ApiCall<ApiResponse<PrivacySetting>>,
        response: HttpResponse<ApiResponse<PrivacySetting>>
    ) {
        // isSuccessful is Retrofit's check for a 2xx HTTP status.
        if (response.isSuccessful()) {
            val body = response.body() as ApiResponse<PrivacySetting>
            // A null data field skips the save, but success is still logged.
            body.data?.let {
                cache.save(it)
            }
            FLog.d("FinAppletLoader", "getAppletPrivacySetting success")
        } else {
            FLog.d("RestUtil", "response is not successful:$response")

            // Builds an error model from the unsuccessful response so that a message can be
            // logged.
            val errorResponse = ApiError.convert(response)
            // An empty or whitespace-only errorMsg falls back to bodyError; for example, errorMsg
            // " " logs bodyError instead.
            val errorMsg = errorResponse.errorMsg.let {
                if (it.isBlank()) errorResponse.bodyError else it
            }
            FLog.e("FinAppletLoader", "getAppletPrivacySetting fail", Throwable(errorMsg))
        }
    }
}
