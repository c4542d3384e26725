/*
 * Turns a finished plain store request into a FinApplet or an ApiError for the StoreAppCallback it
 * was built with. It is a function object taking a WeakHolder of that callback, and invoking it
 * simply runs onResponse. On success, missing data falls back to the callback's fallbackApplet;
 * the project type is then checked before sequence and hashcode are applied. On failure, the error
 * goes to the callback and a failed release event is recorded.
 */
package com.syvonix.lib.applet.appinfo

import com.syvonix.lib.applet.R
import retrofit2.Response
import com.syvonix.lib.applet.modules.ext.WeakHolder
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.orElse
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FinStoreApp

internal class AppletResponseHandler(
    private val callback: StoreAppCallback,
    private val response: Response<ApiResponse<FinStoreApp>>
) : (WeakHolder<StoreAppCallback>) -> Unit {

    override fun invoke(receiver: WeakHolder<StoreAppCallback>) = onResponse(receiver)

    fun onResponse(receiver: WeakHolder<StoreAppCallback>) {
        if (response.isSuccessful()) {
            // A successful response is assumed to carry a body. When data is null, fallbackApplet
            // must be non-null or the !! throws.
            val apiResponse = response.body()!!
            val finApplet = apiResponse.data?.toFinApplet(
                null,
                null,
                callback.loader.getRepository().getAppletCache(),
                callback.appType,
                callback.loader.finStoreConfig.apiServer,
                null,
                apiResponse.hashcode
            ) ?: callback.fallbackApplet!!
            if (AppletInfoLoader.isIncorrectProjectType(
                    callback.isRestricted,
                    callback.allowApplet,
                    finApplet
                )
            ) {
                callback.onError(
                    ApiError.withError(
                        callback.loader.application.getLocalResString(
                            R.string.fat_incorrect_project_type,
                            finApplet.projectType
                        ),
                        11013
                    )
                )
            } else {
                callback.loader.applySequence(finApplet, callback.sequence)
                // Also overwrites the hashcode of a fallback applet with the one from this
                // response.
                finApplet.hashcode = apiResponse.hashcode
                callback.onSuccess(finApplet)
            }
        } else {
            // The server error is converted and translated with code 12003 and the localized "get
            // applet info failed" text.
            val error = ApiError.convert(response).translateSpecificError(
                12003,
                callback.loader.application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                callback.loader.application
            )
            callback.onError(error)
            // Set after onError runs but before the event below, so the recorded event carries
            // this response's body; a missing sequence is recorded as -1.
            callback.errorBody.set(error.bodyError)
            callback.loader.recordReleaseEvent(
                callback.appId,
                "",
                callback.sequence.orElse(-1),
                callback.appType,
                false,
                "",
                "",
                callback.loader.finStoreConfig.apiServer,
                callback.url,
                callback.errorBody.get(),
                System.currentTimeMillis(),
                callback.sceneType
            )
        }
    }
}
