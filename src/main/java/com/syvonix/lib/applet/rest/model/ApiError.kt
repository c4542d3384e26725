package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon

/**
 * A failed store call: errorCode is the HTTP status (or the SDK code given to withError), errcode
 * and errorMsg are the server's result code and message, bodyError the raw error body.
 * translateSpecificError attaches the SDK code and message the caller reports for this failure.
 */
class ApiError(
    val errorCode: Int,
    val errcode: String?,
    val errorMsg: String,
    val bodyError: String
) {
    var httpStatusCode: Int = errorCode

    private var localCode: Int? = null
    private var localMsg: String? = null

    fun translateSpecificError(code: Int, msg: String, context: Context): ApiError {
        localCode = code
        localMsg = msg
        titleErrors[code] = Error(code, getErrorTitle(context), getErrorMsg(context))
        return this
    }

    fun getErrorLocalCode(context: Context): Int = localCode ?: errorCode

    /**
     * The server's message when it sent one, else the caller's message, else the raw body.
     */
    fun getErrorMsg(context: Context): String =
        errorMsg.ifBlank { localMsg ?: bodyError }

    /**
     * Only the two download failures have a title of their own.
     */
    fun getErrorTitle(context: Context): String {
        return when (getErrorLocalCode(context)) {
            12023 -> context.getString(R.string.fin_applet_error_code_download_framework_file_failed_title)
            12024 -> context.getString(R.string.fin_applet_error_code_download_applet_file_failed_title)
            else -> ""
        }
    }

    companion object {
        /**
         * The last translated error of each SDK code, so an error page can find its title.
         */
        private val titleErrors = java.util.concurrent.ConcurrentHashMap<Int, Error>()

        @JvmStatic
        fun withError(msg: String, code: Int): ApiError = ApiError(code, null, msg, msg)

        @JvmStatic
        fun convert(response: retrofit2.Response<*>): ApiError {
            val body = try {
                response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }.orEmpty()
            return fromBody(response.code(), body)
        }

        @JvmStatic
        fun convert(response: okhttp3.Response): ApiError {
            val body = try {
                response.body()?.string()
            } catch (e: Exception) {
                null
            }.orEmpty()
            return fromBody(response.code(), body)
        }

        /**
         * A server result code that is a number is the error code; any other code is kept as the
         * message.
         */
        @JvmStatic
        fun getError(context: Context, errcode: String?): Error {
            return Error(errcode?.toIntOrNull() ?: -1, "", errcode.orEmpty())
        }

        @JvmStatic
        fun getTitleError(errCode: Int): Error? = titleErrors[errCode]

        private fun fromBody(code: Int, body: String): ApiError {
            val resp = try {
                gSon.fromJson(body, ApiResponse::class.java)
            } catch (e: Exception) {
                null
            }
            return ApiError(code, resp?.errcode, resp?.errMsg.orEmpty(), body)
        }
    }
}
