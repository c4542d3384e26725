/*
 * Handles the store's reply to a plain, unencrypted applet-info request. Failures are reported as
 * error 12003, with a detail text stored in errorBody and logged through
 * loader.recordReleaseEvent. Responses are passed on to AppletResponseHandler, which runs inside
 * runAsync.
 */
package com.syvonix.lib.applet.appinfo

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.orElse
import com.syvonix.lib.applet.modules.ext.runAsync
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FinStoreApp
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicReference

/**
 * The constructor values are public properties, and onResponse passes this object itself to
 * AppletResponseHandler.
 */
class StoreAppCallback(
    val loader: AppletInfoLoader,
    val appType: String,
    val fallbackApplet: FinApplet?,
    val isRestricted: Boolean,
    val allowApplet: Boolean,
    val onError: (ApiError) -> Unit,
    val sequence: Int?,
    val onSuccess: (FinApplet) -> Unit,
    val errorBody: AtomicReference<String?>,
    val appId: String,
    val url: String,
    val sceneType: Int
) : ApiCallback<ApiResponse<FinStoreApp>> {
    /**
     * Timeouts and other throwables both report 12003; a blank timeout message is replaced by
     * "Socket timeout" in errorBody.
     */
    override fun onFailure(call: ApiCall<ApiResponse<FinStoreApp>>, t: Throwable) {
        when (t) {
            is SocketTimeoutException -> {
                var msg = t.localizedMessage
                if (msg.isNullOrBlank()) {
                    msg = "Socket timeout"
                }
                errorBody.set(msg)
                onError(
                    loader.application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed)
                        .let {
                            ApiError.withError(
                                it,
                                12003
                            )
                        })
            }
            else -> {
                errorBody.set(t.localizedMessage ?: "")
                onError(
                    loader.application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed)
                        .let {
                            ApiError.withError(
                                it,
                                12003
                            )
                        })
            }
        }
        // The event is logged with success false, appType, url and sceneType, the sequence or -1,
        // and the detail just stored in errorBody.
        loader.recordReleaseEvent(
            appId,
            "",
            sequence.orElse(-1),
            appType,
            false,
            "",
            "",
            loader.finStoreConfig.apiServer,
            url,
            errorBody.get(),
            System.currentTimeMillis(),
            sceneType
        )
    }

    override fun onResponse(
        call: ApiCall<ApiResponse<FinStoreApp>>,
        response: HttpResponse<ApiResponse<FinStoreApp>>
    ) {
        // No work is done on the calling thread; the response is handed to runAsync.
        runAsync(task = AppletResponseHandler(this, response))
    }
}
