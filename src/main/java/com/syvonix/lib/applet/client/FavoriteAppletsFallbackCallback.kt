/*
 * Acts as the last stage of the favourites request and never retries. It passes results to the
 * outer callback's caller and uses the outer manager's application to localize error texts.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse

/**
 * The answer of the fallback favourites request (made after the first one failed or was answered
 * with an error), to the caller's callback.
 */
internal class FavoriteAppletsFallbackCallback(
    private val outer: FavoriteAppletsCallback
) : ApiCallback<ApiResponse<FavoriteAppletListResp>> {

    override fun onResponse(
        call: ApiCall<ApiResponse<FavoriteAppletListResp>>,
        response: HttpResponse<ApiResponse<FavoriteAppletListResp>>
    ) {
        if (response.isSuccessful) {
            // When the body is missing, onSuccess receives null data.
            outer.callback.onSuccess(response.body()?.data)
        } else {
            // The application is the context that ApiError uses to turn the error answer into a
            // local code and message.
            val application = outer.manager.application
            val error = ApiError.convert(response)
            outer.callback.onError(error.getErrorLocalCode(application), error.getErrorMsg(application))
        }
    }

    override fun onFailure(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
        // Any transport failure becomes code 12000 with the localized network-error text, the same
        // mapping getPrivacyInfo uses.
        outer.callback.onError(12000, outer.manager.application.getLocalResString(R.string.fin_applet_error_code_net_work_error))
    }
}
