/*
 * Lets a host perform an applet's request, upload and download calls itself. isAPIDelegated checks
 * a kind against delegateAPIs, which lists all three kinds by default. For a delegated kind, the
 * matching abstract get…Result method receives the applet info and the JSON parameters. It reports
 * the outcome through ResultDispatchCallback and streams body chunks or progress maps through its
 * extra callback.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

abstract class IAppletNetWorkRequestHandler {


    /**
     * 委托的网络请求种类
     */
    enum class DelegateNetWorkAPI {
        Request,
        UploadFile,
        DownloadFile
    }

    interface ProgressDispatchCallback {
        companion object {
            /**
             * These are the map keys a dispatchProgress caller fills in. The …Write pair and the
             * …Send pair are two separate sets of byte counters, and progressKey sits alongside
             * either pair.
             */
            const val taskIdKey = "taskId"

            const val totalBytesExpectedToWriteKey = "totalBytesExpectedToWrite"
            const val totalBytesWrittenKey = "totalBytesWritten"
            const val progressKey = "progress"

            const val totalBytesExpectedToSendKey = "totalBytesExpectedToSend"
            const val totalBytesSentKey = "totalBytesSent"
        }

        /**
         * 分发进度数据
         * 字段为传入参数param.taskId表示该任务id
         * @param progressInfo
         */
        abstract fun dispatchProgress(progressInfo: Map<String, Any?>)
    }

    interface ChunkedDispatchCallback {
        /**
         * 分发流式数据
         * @param chunked
         */
        abstract fun dispatchChunked(chunked: ByteArray, isComplete: Boolean)
    }


    interface ResultDispatchCallback {
        fun dispatchResult(
            delegateResult: DelegateResult,
            statusCode: Int,
            data: String?,
            responseHeaders: Map<String, List<String>?>,
            errMsg: String?
        )
    }

    /**
     * 当前请求是否委托给自定义实现
     */
    fun isAPIDelegated(type: DelegateNetWorkAPI): Boolean {
        // As in the network config handler, delegateAPIs is read again on every check; a kind left
        // out of an override is not delegated.
        return delegateAPIs().contains(type)
    }

    /**
     * 委托给宿主App实现的请求类型
     */
    open fun delegateAPIs(): List<DelegateNetWorkAPI> {
        return listOf(
            DelegateNetWorkAPI.Request,
            DelegateNetWorkAPI.UploadFile,
            DelegateNetWorkAPI.DownloadFile,
        )
    }

    /**
     * Only the request call pairs the result callback with a chunk callback. The upload and
     * download calls take a progress callback instead.
     */
    abstract fun getRequestResult(
        appInfo: FinAppInfo,
        param: JSONObject,
        callback: ResultDispatchCallback,
        chunked: ChunkedDispatchCallback
    )

    abstract fun getUploadFileResult(
        appInfo: FinAppInfo,
        param: JSONObject,
        callback: ResultDispatchCallback,
        progress: ProgressDispatchCallback
    )

    abstract fun getDownloadFileResult(
        appInfo: FinAppInfo,
        param: JSONObject,
        callback: ResultDispatchCallback,
        progress: ProgressDispatchCallback
    )

}
