/*
 * Uploads a file to a network disk through the app-scope REST service and submits feedback
 * records. uploadFile sends a single multipart request when the file fits in one slice. Otherwise
 * it sends numbered slices one after another, each queued from the previous slice's success
 * callback, all tagged with one random originId. compatUploadFile wraps uploadFile, turns the
 * returned path into an id with getPathId, and retries the whole file against the legacy endpoint
 * when it gets the 404 marker message. Every request serializes the FinStoreConfig to JSON and
 * reports its outcome only through asynchronous callbacks.
 */
package com.syvonix.lib.applet.netdisk

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FeedbackReq
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlin.math.min

/**
 * The private constructor leaves instance as the only way in. Each upload carries its state in
 * method arguments rather than fields.
 */
class NetDiskManager private constructor() {

    /**
     * Rounds fileSize / sliceSize up to a whole number. For example, 2,621,440 bytes with
     * 1,048,576-byte slices gives 2.5, which rounds up to 3. A zero-byte file gives 0, and a
     * sliceSize of 0 makes BigDecimal.divide throw ArithmeticException.
     */
    private fun calculationSliceCount(fileSize: Long, sliceSize: Int): Int =
        BigDecimal(fileSize).divide(BigDecimal(sliceSize), 0, RoundingMode.UP).toInt()

    companion object {
        // Message sent to onError when the slice path gets an HTTP 404. compatUploadFile compares
        // error text against this exact string to decide on the legacy fallback, so any other
        // error carrying the same text triggers it too.
        private const val ERROR_404 = "URL Not Found 404"
        // 1 * 1024 * 1024 = 1,048,576 bytes.
        const val UPLOAD_SLICE_SIZE_DEFAULT = 1 * 1024 * 1024 //第三方网盘上传分片上传话， 分片大小默认为1M
        // Created once, on first access. Kotlin's default lazy synchronizes that first
        // initialization, and @JvmStatic exposes it to Java as a static getter.
        @JvmStatic
        val instance: NetDiskManager by lazy {
            NetDiskManager()
        }
    }


    /**
     * Null or empty input gives an empty string. Otherwise the regex matches only when the final
     * path segment, before any query, is exactly 24 or 16 characters with no slash or question
     * mark; that segment is returned, and 24 is tried first. For example,
     * "/files/0123456789abcdef?v=1" yields "0123456789abcdef". A final segment of 20 characters
     * does not match, and the whole path is returned unchanged.
     */
    internal fun getPathId(path: String?): String {
        return if (path.isNullOrEmpty()) {
            ""
        } else {
            val regx = ".*\\/([^/?]{24}|[^/?]{16})(\\?.*|$)"
            val result = regx.toRegex().find(path)?.groupValues?.get(1)
            result ?: path
        }
    }

    /**
     * Sends the whole file as one multipart part named "file", with slice count 1 and index 1.
     * Response handling is left to NetDiskOnePieceUploadCallback.
     */
    private fun uploadFileUsingOnePiece(
        context: Context,
        finStoreConfig: FinStoreConfig,
        originId: String,
        file: File,
        callback: FinCallback<NetDiskUploadResponse>
    ) {
        val finstorageconfig = getGSon().toJson(finStoreConfig)
        val requestFile =
            RequestBody.create(MediaType.parse("application/octet-stream"), file)
        val body =
            MultipartBody.Part.createFormData("file", file.name, requestFile)
        val appScope = RequestServices.getAppScope()
        val call = appScope.uploadFile(
            finstorageconfig, 1, 1, originId, body = body
        )
        call.enqueue(
            NetDiskOnePieceUploadCallback(
                callback,
                context,
                callback,
                context
            )
        )
    }

    /**
     * Uploads slice number currentIndex, counted from 1. On a successful OK response with data, it
     * calls itself for the next index, so slices go strictly one at a time in order and only the
     * last slice's response body reaches onSuccess. Any failure stops the chain and reports
     * through callback; earlier slices are not resent.
     */
    private fun uploadFileUsingSlice(
        context: Context,
        finStoreConfig: FinStoreConfig,
        sliceCount: Int,
        sliceSize: Int,
        currentIndex: Int,
        originId: String,
        file: File,
        callback: FinCallback<NetDiskUploadResponse>
    ) {
        val fileSize = file.length()
        // Byte offset of this slice; with 1,048,576-byte slices, index 3 starts at 2,097,152.
        val start = (currentIndex - 1) * sliceSize.toLong()

        // The buffer is the smaller of the bytes left and sliceSize, so only the final slice can
        // be shorter: the third slice of a 2,621,440-byte file is 524,288 bytes. toIntSafety keeps
        // the remaining length from overflowing Int before min compares it.
        val data = ByteArray(min(toIntSafety(fileSize - start), sliceSize))
        // Skips to the slice start and fills the buffer with one read call. use closes the stream
        // afterwards, even on an exception.
        FileInputStream(file).use {
            it.skip(start)
            it.read(data)
        }
        val finstorageconfig = getGSon().toJson(finStoreConfig)
        val requestFile =
            RequestBody.create(MediaType.parse("application/octet-stream"), data)
        val body =
            MultipartBody.Part.createFormData("file", file.name, requestFile)
        val appScope = RequestServices.getAppScope()
        // Each slice carries the total count, its own index and the same originId generated in
        // uploadFile.
        val call = appScope.uploadFile(
            finstorageconfig, sliceCount, currentIndex, originId, body = body
        )
        call.enqueue(object : Callback<ApiResponse<NetDiskUploadResponse>> {
            override fun onResponse(
                call: Call<ApiResponse<NetDiskUploadResponse>>,
                response: Response<ApiResponse<NetDiskUploadResponse>>
            ) {
                // HTTP success is not enough: the body must also report isOk and contain data.
                // Otherwise the server errcode is mapped through ApiError.getError.
                if (response.isSuccessful()) {
                    val apiResponse = response.body() as ApiResponse<NetDiskUploadResponse>
                    val body = apiResponse.data
                    if (!apiResponse.isOk() || body == null) {
                        val error = ApiError.getError(context, apiResponse.errcode)
                        callback.onError(error.errCode, error.message)
                    } else {
                        // For an empty file sliceCount is 0, so the single zero-length upload at
                        // index 1 goes straight to onSuccess.
                        if (currentIndex < sliceCount) {
                            uploadFileUsingSlice(
                                context,
                                finStoreConfig,
                                sliceCount,
                                sliceSize,
                                currentIndex + 1,
                                originId,
                                file,
                                callback
                            )
                        } else {
                            callback.onSuccess(body)
                        }
                    }
                } else {
                    FLog.d(
                        "RestUtil",
                        "response is not successful:$response"
                    )
                    val apiError = ApiError.convert(response)
                    val ex =
                        Throwable(apiError.errorMsg.ifBlank { apiError.bodyError })

                    // A 404 reports the fixed ERROR_404 text that compatUploadFile watches for.
                    // Other HTTP errors use the localized code and message, falling back to 12000
                    // and the network error string.
                    if (apiError != null && apiError.errorCode == 404) {
                        callback.onError(404, ERROR_404)
                    } else {
                        callback.onError(
                            apiError?.getErrorLocalCode(context)
                                ?: 12000,
                            apiError?.getErrorMsg(context)
                                ?: getLocalResString(
                                    context,
                                    R.string.fin_applet_error_code_net_work_error
                                )
                        )
                    }
                }
            }

            override fun onFailure(
                call: Call<ApiResponse<NetDiskUploadResponse>>,
                t: Throwable
            ) {
                FLog.d(
                    "RestUtil",
                    "request onFailure:${t.localizedMessage}"
                )
                // Transport failures always report code 12000 with the localized network error
                // text; the throwable is only logged.
                callback.onError(
                    12000,
                    getLocalResString(context, R.string.fin_applet_error_code_net_work_error)
                )
            }
        })

    }


    /** 第三方网盘上传文件
     *  @param context.
     *  @param finStoreConfig  提交到SOA的应用信息.
     *  @param file 要上传的文件.
     *  @param callback 上传回调. UploadResponse是上传结果, FinCallback.ErrorParams.errCode是上传过程中的错误码(SDK定义或者SOA返回), FinCallback.ErrorParams.errMsg是上传过程中的错误信息
     */
    fun compatUploadFile(
        context: Context,
        finStoreConfig: FinStoreConfig,
        file: File,
        callback: FinCallback<UploadResponse>
    ) {
        // Wraps the caller's callback so that results are converted: the returned path becomes an
        // id via getPathId.
        this.uploadFile(context, finStoreConfig, file,
            object : FinSimpleCallback<NetDiskUploadResponse>() {
                override fun onSuccess(result: NetDiskUploadResponse) {
                    callback.onSuccess(UploadResponse(getPathId(result.path)))
                }

                override fun onError(code: Int, error: String) {
                    // Only the exact ERROR_404 text triggers the retry against the legacy
                    // endpoint; every other error is passed through unchanged.
                    if (error == ERROR_404) {
                        val finstorageconfig = getGSon().toJson(finStoreConfig)
                        val requestFile =
                            RequestBody.create(
                                MediaType.parse("application/octet-stream"),
                                file
                            )
                        // The legacy endpoint receives the whole file in one part named
                        // "uploadFile", with no slicing and no originId.
                        val body =
                            MultipartBody.Part.createFormData(
                                "uploadFile",
                                file.name,
                                requestFile
                            )

                        val appScope = RequestServices.getAppScope()
                        val call = appScope.uploadFileLegacy(
                            finstorageconfig, body = body
                        )
                        call.enqueue(object :
                            Callback<ApiResponse<NetDiskOldUploadResponse>> {
                            override fun onResponse(
                                call: Call<ApiResponse<NetDiskOldUploadResponse>>,
                                response: Response<ApiResponse<NetDiskOldUploadResponse>>
                            ) {
                                if (response.isSuccessful()) {
                                    val apiResponse = response.body() as ApiResponse<NetDiskOldUploadResponse>
                                    val body = apiResponse.data
                                    if (!apiResponse.isOk() || body == null) {
                                        val error = ApiError.getError(context, apiResponse.errcode)
                                        callback.onError(error.errCode, error.message)
                                    } else {
                                        // The legacy response already holds resourceID, so no path
                                        // parsing is needed here.
                                        callback.onSuccess(UploadResponse(body.resourceID))
                                    }
                                } else {
                                    FLog.d(
                                        "RestUtil", "response is not successful:$response"
                                    )

                                    val apiError = ApiError.convert(response)
                                    val ex =
                                        Throwable(apiError.errorMsg.ifBlank { apiError.bodyError })
                                    // Unlike the slice path, this branch does not single out a
                                    // 404; it goes through the general localized error mapping.
                                    callback.onError(
                                        apiError?.getErrorLocalCode(context)
                                            ?: 12000,
                                        apiError?.getErrorMsg(context) ?: getLocalResString(
                                            context,
                                            R.string.fin_applet_error_code_net_work_error
                                        )
                                    )
                                }
                            }

                            override fun onFailure(
                                call: Call<ApiResponse<NetDiskOldUploadResponse>>,
                                t: Throwable
                            ) {
                                FLog.d(
                                    "RestUtil",
                                    "request onFailure:${t.localizedMessage}"
                                )
                                callback.onError(
                                    12000,
                                    getLocalResString(
                                        context,
                                        R.string.fin_applet_error_code_net_work_error
                                    )
                                )
                            }
                        })
                    } else {
                        callback.onError(code, error)
                    }
                }
            })
    }

    /** SOA上传反馈内容
     *  @param finStoreConfig  提交到SOA的应用信息.
     *  @param feedbackReq  包含文件id和待上传的反馈内容.
     *  @param onSuccess 上传回调.
     *  @param onError  error原因.
     */
    fun submitFeedback(
        finStoreConfig: FinStoreConfig,
        feedbackReq: FeedbackReq,
        onSuccess: () -> Unit,
        onError: (error: String) -> Unit
    ) {
        // Reports only text to onError. A non-OK body gives the server errMsg, or an empty string
        // if that is null. A failed HTTP response gives the converted error message, and a
        // transport failure gives the throwable's message. Both of the last two use "Unexpected
        // exception" when no message exists.
        val finstorageconfig = getGSon().toJson(finStoreConfig)
        val appScope = RequestServices.getAppScope()
        val call = appScope.submitFeedback(
            finstorageconfig, feedbackReq
        )
        call.enqueue(object : Callback<ApiResponse<Any>> {
            override fun onResponse(
                call: Call<ApiResponse<Any>>,
                response: Response<ApiResponse<Any>>
            ) {
                if (response.isSuccessful()) {
                    val apiResponse = response.body() as ApiResponse<Any>
                    if (apiResponse.isOk()) {
                        onSuccess.invoke()
                    } else {
                        onError.invoke(apiResponse.errMsg.orEmpty())
                    }
                } else {
                    FLog.d(
                        "RestUtil", "response is not successful:$response"
                    )

                    val apiError = ApiError.convert(response)
                    val ex =
                        Throwable(apiError.errorMsg.ifBlank { apiError.bodyError })
                    onError.invoke(ex.localizedMessage ?: "Unexpected exception")
                }
            }

            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                FLog.d(
                    "RestUtil",
                    "request onFailure:${t.localizedMessage}"
                )
                onError.invoke(t.localizedMessage ?: "Unexpected exception")
            }
        })
    }


    /** 上传文件
     *  @param context.
     *  @param finStoreConfig  提交到SOA的应用信息.
     *  @param file 要上传的文件.
     *  @param callback 上传回调. UploadResponse是上传结果, FinCallback.ErrorParams.errCode是上传过程中的错误码(SDK定义或者SOA返回), FinCallback.ErrorParams.errMsg是上传过程中的错误信息
     */
    fun uploadFile(
        context: Context,
        finStoreConfig: FinStoreConfig,
        file: File,
        callback: FinCallback<NetDiskUploadResponse>
    ) {
        // One random id shared by every slice of this upload; each call makes a new one.
        val originId = UUID.randomUUID().toString()
        val fileSize = file.length()
        // Slice size comes from the config, not from UPLOAD_SLICE_SIZE_DEFAULT.
        val sliceSize = finStoreConfig.netDiskUploadSliceSize
        val sliceCount = calculationSliceCount(fileSize, sliceSize)

        // A file no larger than one slice takes the single-request path. A count of 0 (an empty
        // file) or anything above 1 takes the slice path, starting at index 1.
        if (sliceCount == 1) {
            uploadFileUsingOnePiece(context, finStoreConfig, originId, file, callback)
        } else {
            val currentIndex = 1
            uploadFileUsingSlice(
                context,
                finStoreConfig,
                sliceCount,
                sliceSize,
                currentIndex,
                originId,
                file,
                callback
            )
        }
    }

    /**
     * Clamps values above Int.MAX_VALUE to Int.MAX_VALUE; values in range, including negatives,
     * convert directly.
     */
    private fun toIntSafety(value: Long): Int {
        return if (value > Int.MAX_VALUE) {
            Int.MAX_VALUE
        } else {
            value.toInt()
        }
    }
}
