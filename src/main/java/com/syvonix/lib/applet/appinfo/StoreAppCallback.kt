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

class StoreAppCallback(
    val loader: AppletInfoLoader,
    val appType: String,
    val applet: FinApplet?,
    val fromCache: Boolean,
    val fromLocal: Boolean,
    val onError: (ApiError) -> Unit,
    val sequence: Int?,
    val onSuccess: (FinApplet) -> Unit,
    val errorMessage: AtomicReference<String?>,
    val appId: String,
    val storeName: String,
    val eventType: Int
) : ApiCallback<ApiResponse<FinStoreApp>> {
    override fun onFailure(call: ApiCall<ApiResponse<FinStoreApp>>, t: Throwable) {
        when (t) {
            is SocketTimeoutException -> {
                var msg = t.localizedMessage
                if (msg.isBlank()) {
                    msg = "Socket timeout"
                }
                errorMessage.set(msg)
                onError(
                    loader.context.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed)
                        .let {
                            ApiError.withError(
                                it,
                                12003
                            )
                        })
            }
            else -> {
                errorMessage.set(t.localizedMessage ?: "")
                onError(
                    loader.context.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed)
                        .let {
                            ApiError.withError(
                                it,
                                12003
                            )
                        })
            }
        }
        loader.recordReleaseEvent(
            appId,
            "",
            sequence.orElse(-1),
            appType,
            false,
            "",
            "",
            loader.repository.apiServer,
            storeName,
            errorMessage.get(),
            System.currentTimeMillis(),
            eventType
        )
    }

    override fun onResponse(
        call: ApiCall<ApiResponse<FinStoreApp>>,
        response: HttpResponse<ApiResponse<FinStoreApp>>
    ) {
        runAsync(task = AppletResponseHandler(this, response))
    }
}
