/*
 * Handles the store's reply to an applet-info request whose payload arrives encrypted, producing
 * either a FinApplet through onSuccess or an ApiError through onError. Transport failures and
 * non-success HTTP replies both become errors. In each case a detail text is put into the shared
 * errorMessage reference and passed to loader.recordReleaseEvent. A successful reply is handled
 * inside runAsync: the payload is decrypted with the store's SDK secret and accepted only when its
 * uuid equals the one given at construction. When the reply has no data, the cachedApplet passed
 * in is used instead. The loader supplies the application resources, store config, applet cache,
 * project-type check and sequence handling.
 */
package com.syvonix.lib.applet.appinfo

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.orElse
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicReference

/**
 * errorMessage is shared with the caller, which can read the last detail text after this callback
 * has run.
 */
class EncryptedStoreAppCallback(
    private val loader: AppletInfoLoader,
    private val uuid: String,
    private val appPath: String,
    private val onError: (ApiError) -> Unit,
    private val cachedApplet: FinApplet?,
    private val fromCache: Boolean,
    private val isLocal: Boolean,
    private val sequence: Int?,
    private val onSuccess: (FinApplet) -> Unit,
    private val errorMessage: AtomicReference<String?>,
    private val appId: String,
    private val storeName: String,
    private val eventType: Int
) : ApiCallback<ApiResponse<EncryptInfo<FinStoreApp>>> {
    /**
     * Both branches report error 12003 with the same localized text; they differ only in the
     * detail stored in errorMessage.
     */
    override fun onFailure(call: ApiCall<ApiResponse<EncryptInfo<FinStoreApp>>>, t: Throwable) {
        when (t) {
            is SocketTimeoutException -> {
                var msg = t.localizedMessage
                if (msg.isNullOrBlank()) {
                    // A timeout with a null or blank message still records a non-empty detail.
                    msg = "Socket timeout"
                }
                errorMessage.set(msg)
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
                errorMessage.set(t.localizedMessage ?: "")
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
        // The event is logged with success false, the sequence (or -1 when null), and the detail
        // text just stored.
        loader.recordReleaseEvent(
            appId,
            "",
            sequence.orElse(-1),
            appPath,
            false,
            "",
            "",
            loader.finStoreConfig.apiServer,
            storeName,
            errorMessage.get(),
            System.currentTimeMillis(),
            eventType
        )
    }

    override fun onResponse(
        call: ApiCall<ApiResponse<EncryptInfo<FinStoreApp>>>,
        response: HttpResponse<ApiResponse<EncryptInfo<FinStoreApp>>>
    ) {
        // The whole success path runs inside runAsync, including decryption and the callbacks, so
        // onSuccess and onError are called from there.
        runAsync {
            if (response.isSuccessful) {
                // A successful response is assumed to have a body; a null body throws here.
                val apiResponse = response.body()!!
                val encryptedInfo = apiResponse.data
                val applet: FinApplet?
                if (encryptedInfo != null) {
                    val decryptInfo = encryptedInfo.decryptInfo(loader.finStoreConfig.sdkSecret, FinStoreApp::class.java)

                    // 校验一次 UUID
                    if (decryptInfo.uuid == uuid) {
                        // The decrypted data is assumed present once the uuid matches.
                        val finStoreApp = decryptInfo.data!!

                        applet = finStoreApp.toFinApplet(
                            null,
                            null,
                            loader.getRepository().getAppletCache(),
                            appPath,
                            loader.finStoreConfig.apiServer,
                            null,
                            apiResponse.hashcode
                        )
                    } else {
                        val error = loader.application.getLocalResString(
                            R.string.fin_applet_error_code_applet_info_decrypt_failed
                        ).replaceAppletText().let {
                            ApiError.withError(it, 12006)
                        }
                        // The rejection is marked with HTTP status 500 and ends without logging a
                        // release event.
                        error.httpStatusCode = 500
                        onError(error)

                        return@runAsync
                    }

                } else {
                    // With no data in the reply, the cached applet is used; if that is also null,
                    // the next line throws.
                    applet = cachedApplet
                }

                applet ?: throw NullPointerException()

                // A project type that the loader deems incorrect for this fromCache/isLocal
                // combination ends with error 11013, naming the type.
                if (AppletInfoLoader.isIncorrectProjectType(fromCache, isLocal, applet)) {
                    onError(
                        loader.application.getLocalResString(R.string.fat_incorrect_project_type, applet.projectType)
                            .let { ApiError.withError(it, 11013) }
                    )
                    return@runAsync
                }

                loader.applySequence(applet, sequence)

                // The response hashcode is set on the applet whether it came from decryption or
                // from the cache.
                applet.hashcode = apiResponse.hashcode
                onSuccess(applet)
            } else {
                // Error responses are converted and mapped to code 12003 with the localized
                // fallback text; their body error becomes the logged detail.
                val translateSpecificError = ApiError.convert(response)
                    .translateSpecificError(
                        12003,
                        loader.application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                        loader.application
                    )
                onError(translateSpecificError)
                errorMessage.set(translateSpecificError.bodyError)
                loader.recordReleaseEvent(
                    appId,
                    "",
                    sequence.orElse(-1),
                    appPath,
                    false,
                    "",
                    "",
                    loader.finStoreConfig.apiServer,
                    storeName,
                    errorMessage.get(),
                    System.currentTimeMillis(),
                    eventType
                )
            }
        }
    }
}
