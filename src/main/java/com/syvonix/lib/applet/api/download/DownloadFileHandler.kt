package com.syvonix.lib.applet.api.download

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.AppletRequestHelper
import com.syvonix.lib.applet.modules.ext.FileExt
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.IoUtils
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.MapUtils
import com.syvonix.lib.applet.utils.MimeTypeUtils
import com.syvonix.lib.applet.utils.NetworkUtils
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressHelper
import com.syvonix.lib.applet.utils.ProgressListener
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException

class DownloadFileHandler(private val host: Host) {

    /**
     * In-flight calls, keyed by taskId, or by the current time in milliseconds when taskId is
     * empty. An entry is removed on success, failure or cancel, and progress updates stop once the
     * entry is gone.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    /**
     * Lazy, so each provider is created from host.activity and host.appConfig only on first use.
     */
    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(host.activity, host.appConfig)
    }

    private val usrDirProvider by lazy {
        AppletUsrDirProvider.createByAppConfig(host.activity, host.appConfig)
    }

    fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        val appConfig = host.finAppConfig
        val appInfo = host.finAppInfo
        val filePath = param.optString("filePath")
        // An empty filePath means the file goes to the temp dir under a generated name; any
        // non-empty path must use the usr scheme.
        if (filePath.isNotEmpty() && !filePath.startsWith("finfile://usr/")) {
            callback.fail("permission denied, open $filePath")
            return
        }

        val taskId = param.optString("taskId")
        var dirPath = tempDirProvider.getDirForWrite().absolutePath
        if (filePath.isNotEmpty()) {
            dirPath = usrDirProvider.getDirForWrite().absolutePath
        }

        if (dirPath.isEmpty()) {
            callback.onFail()
            return
        }
        if (filePath.isNotEmpty() && !isInsideDir(dirPath, filePath.substringAfter("finfile://usr/"))) {
            callback.fail("permission denied, open $filePath")
            return
        }
        // A delegate takes over the whole transfer, so the URL, timeout and domain checks below do
        // not run for it.
        val delegateHandler = findDelegateHandler(event, appConfig)
        if (delegateHandler != null) {
            delegateDownload(delegateHandler, appInfo, param, callback, taskId, filePath, dirPath)
            return
        }

        val url = param.optString("url")
        if (url.isBlank()) {
            callback.onFail()
            return
        }
        // Timeout is in milliseconds and is applied to connect, read and write alike; a missing,
        // zero or negative value becomes 60000.
        var timeout = param.optLong("timeout")
        if (timeout <= 0) {
            timeout = 60 * 1000L
        }

        if (!URLUtil.isValidUrl(url)) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }
        val domainChecker = host.finContext.domainChecker ?: run {
            callback.onFail()
            return
        }
        val checkResult = domainChecker.check(url)
        if (!checkResult.isValid()) {
            illegalDomain(callback, event, checkResult)
            return
        }

        val header = param.optJSONObject("header")
        // Headers are merged in precedence order: the default User-Agent, then the app config
        // headers, then the request's own header; later entries override earlier ones. Referer is
        // added only if none of them set it.
        val headers = mutableMapOf(
            "User-Agent" to RequestModuleHandler.getUserAgent()
        )
        headers.putAll(appConfig.header ?: emptyMap())
        headers.putAll(OkHttpUtil.jsonToMap(header))
        var referer = AppInfoUtils.getReferer(appInfo)
        if (!MapUtils.containsKey(headers, "Referer") && referer.isNotEmpty()) {
            headers["Referer"] = referer
        }

        val enableProfile = param.optBoolean("enableProfile", true)

        // When profiling is on, the tracker is registered below as the client's event listener,
        // and its timing metrics fill the result's profile field.
        val profileCallback = if (enableProfile) ProgressTracker() else null
        val request = Request.Builder()
            .headers(Headers.of(headers))
            .url(url)
            .build()
        val builder = host.finContext.okHttpUtil.getOkHttpClient().newBuilder()
        val callForDownload = ProgressHelper.addProgressListener(builder, object : ProgressListener {

            private var lastUpdate = 0L

            override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                // Report at most every 200 ms, except for the final update
                if (System.currentTimeMillis() - lastUpdate < 200 && !done) return
                lastUpdate = System.currentTimeMillis()
                // Stops updates once the task has been cancelled or has finished, because both
                // remove its entry.
                if (requests[taskId] == null) {
                    return
                }
                val progressInfo = mutableMapOf<String, Any>(
                        "taskId" to taskId
                )

                // A content length of 0 is replaced by 1 to avoid dividing by zero. An unknown
                // length (-1) yields a negative percentage, which is clamped to 0; for example,
                // 500 bytes gives 100*500/-1 = -50000, reported as 0. Otherwise 2048 of 8192 bytes
                // gives 25.
                val size = contentLength.takeIf { it != 0L } ?: 1L
                val progress = (100 * bytesWritten / size).takeIf { it >= 0 } ?: 0L
                progressInfo["progress"] = progress
                progressInfo["totalBytesWritten"] = bytesWritten
                progressInfo["totalBytesExpectedToWrite"] = contentLength.takeIf { it >= 0 } ?: 0L
                host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(progressInfo), 0, null)
            }

        })
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(com.facebook.stetho.okhttp3.StethoInterceptor())
                .let {
                    NetworkUtils.applyConfig(it, appConfig, NetWorkAPI.DownloadFile)
                }

        if (appConfig.isIgnoreWebviewCertAuth) {
            AppletRequestHelper.ignoreCertAuth(callForDownload)
        }
        // With profiling on, this client gets its own pool of at most one idle connection kept for
        // 5 minutes, instead of the pool of the base client.
        profileCallback?.let {
            callForDownload.eventListener(it)
            callForDownload.connectionPool(ConnectionPool(1, 5, TimeUnit.MINUTES))
        }

        val call = callForDownload.build().newCall(request)
        // The same key must be used in onResponse and onFailure, so it is passed to
        // DownloadCallback as requestId.
        val key = if (taskId.isEmpty()) System.currentTimeMillis().toString() else taskId
        requests[key] = call
        call.enqueue(DownloadCallback(callback, event, key, taskId, filePath, dirPath, enableProfile, profileCallback))
    }

    /**
     * Receives the OkHttp result on a background thread and does the file I/O there. Everything
     * that reaches the callback or the JS bridge is posted to the main thread.
     */
    private inner class DownloadCallback(private val callback: ICallback,
                                 private val event: String,
                                 private val requestId: String,
                                 private val taskId: String,
                                 private val filePath: String,
                                 private val dirPath: String,
                                 private val enableProfile: Boolean,
                                 private val progressTracker: ProgressTracker?
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            MainHandler.getHandler().post(DownloadFailureTask(callback, e, call))
            // The posted task checks call.isCanceled(), so a call aborted by cancelTask or
            // cancelAll is reported as "abort".
            requests.remove(requestId)
        }

        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            val headers = HeaderUtils.toHeaderMap(response.headers())
            val splitHeaders = HeaderUtils.splitHeaders(headers)

            // Headers are reported before the body is read and for any status code, so the body of
            // an error response is saved to a file as well.
            notifyHeadersReceived(statusCode, splitHeaders, taskId)

            var tempFilePath: File?
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            // An IOException while reading or writing yields a null file; resolveFileUrl then
            // returns null, and DownloadResultTask reports onFail.
            tempFilePath = try {
                val ext = MimeTypeUtils.getFileExtension(response)
                val fileName = resolveFilePath(ext, filePath)
                val file = File(dirPath, fileName)
                file.parentFile?.mkdirs()
                inputStream = response.body()!!.byteStream()
                outputStream = file.outputStream()
                val data = ByteArray(1024 * 4)
                while (true) {
                    val count = inputStream?.read(data) ?: -1
                    if (count < 0) break
                    outputStream.write(data, 0, count)
                }
                outputStream.flush()
                file
            } catch (e: IOException) {
                null
            } finally {
                IoUtils.closeQuietly(inputStream, outputStream)
            }

            val profile = if (enableProfile && progressTracker != null) {
                progressTracker.getTimingMetrics(host.activity)
            } else {
                null
            }

            // Profile data is sent only when enableProfile was set and a tracker exists; otherwise
            // the result carries no profile key.
            postDownloadResult(resolveFileUrl(tempFilePath, filePath), statusCode, filePath, profile, splitHeaders, callback)
            requests.remove(requestId)
        }

        private inner class DownloadFailureTask(private val callback: ICallback, private val exception: IOException,
                                                private val call: Call) : Runnable {
            override fun run() {
                // An unknown host is checked before cancellation, and cancellation before timeout,
                // so a cancelled call whose exception is a timeout still reports "abort".
                if (exception is UnknownHostException) {
                    unknownHost(callback, "downloadFile:fail download fail:")
                } else if (call.isCanceled()) {
                    callback.fail("abort")
                } else if (exception is SocketTimeoutException) {
                    callback.fail("time out")
                } else if (exception is SSLPeerUnverifiedException) {
                    callback.onFail(apiFail(event, exception))
                } else {
                    callback.fail(exception.message ?: "")
                }
                FLog.e("DownloadModuleHandler", "download onFailure : " + exception.localizedMessage)
            }
        }
    }

    /**
     * Reads the header and cookies on the calling thread, then posts the onTaskHeadersReceived
     * event, carrying statusCode and taskId, to the main thread.
     */
    private fun notifyHeadersReceived(statusCode: Int, headers: ResponseHeaders, taskId: String) {
        val header = headers.getHeader()
        val cookies = headers.getCookies()


        MainHandler.getHandler().post(object : Runnable {
            override fun run() {
                val value = JSONObject()
                value.put("statusCode", statusCode)
                value.put("taskId", taskId)
                value.put("header", header)
                value.put("cookies", cookies)
                host.sendToServiceJSBridge("onTaskHeadersReceived", value.toString(), 0, null)
            }
        })
    }

    private fun delegateDownload(
        handler: IAppletNetWorkRequestHandler,
        info: FinAppInfo,
        param: JSONObject,
        callback: ICallback,
        taskId: String,
        filePath: String,
        dirPath: String
    ) {
        handler.getDownloadFileResult(info, param, object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
            override fun dispatchResult(
                delegateResult: DelegateResult,
                statusCode: Int,
                data: String?,
                headers: Map<String, List<String>?>,
                errorMsg: String?
            ) {
                // Any delegate result other than SUCCESS fails with the delegate's error message,
                // or an empty message if it has none.
                if (delegateResult != DelegateResult.SUCCESS) {
                    callback.fail(errorMsg ?: "")
                    return
                }
                // data is the local path of the file the delegate downloaded; a null or empty
                // value fails.
                data?.takeIf { it.isNotEmpty() }
                    ?: let {
                        callback.fail("downloadFile path is not empty")
                        return
                    }
                try {
                    var tempFile = File(data)
                    if (tempFile.exists() && tempFile.isFile) {
                        // Null header lists from the delegate become empty lists before splitting.
                        val splitHeaders = HeaderUtils.splitHeaders(headers.mapValues { it.value.orEmpty() })
                        notifyHeadersReceived(statusCode, splitHeaders, taskId)

                        val targetFileName = resolveFilePath(FileExt.getExtension(tempFile), filePath)
                        val targetFile = File(dirPath, targetFileName)
                        // The delegate's file is copied, overwriting any file already at the
                        // target, into the temp or usr dir. Its extension is kept for generated
                        // names.
                        tempFile.copyTo(targetFile, true)
                        val url = resolveFileUrl(targetFile, filePath)
                        postDownloadResult(url, statusCode, filePath, null, splitHeaders, callback)
                    } else {
                        callback.fail("downloadFile is not exists")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.fail(e.message ?: "")
                }
            }

        }, object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
            // Delegate progress maps are forwarded unchanged to the main thread, without the 200
            // ms throttle used on the direct path.
            override fun dispatchProgress(progressInfo: Map<String, Any?>) {
                MainHandler.getHandler().post(object : Runnable {

                    override fun run() {
                        host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(progressInfo), 0, null)
                    }
                })
            }
        })

    }

    /**
     * Posts the result to the main thread for both the direct and the delegate path.
     */
    private fun postDownloadResult(
        tempFilePath: String?,
        statusCode: Int,
        filePath: String,
        profile: Map<String, Any?>?,
        headers: ResponseHeaders,
        callback: ICallback
    ) {
        MainHandler.getHandler().post(
                DownloadResultTask(tempFilePath, statusCode, headers, filePath, profile, callback))
    }

    /**
     * Builds the success JSON on the main thread. The posted result is null or blank when the file
     * is missing or the write failed, and that becomes onFail.
     */
    private class DownloadResultTask(
            private val tempFilePath: String?,
            private val statusCode: Int,
            private val headers: ResponseHeaders,
            private val filePath: String,
            private val profile: Map<String, Any?>?,
            private val callback: ICallback
    ) : Runnable {

        override fun run() {
            if (tempFilePath.isNullOrBlank()) {
                callback.onFail()
                return
            }

            val result = JSONObject()
            try {
                result.put("statusCode", statusCode)
                result.put("header", headers.getHeader())
                result.put("cookies", headers.getCookies())
                if (filePath.isNotEmpty()) {
                    result.put("filePath", filePath)
                } else {
                    result.put("tempFilePath", tempFilePath)
                }

                profile?.let {
                    result.put("profile", JSONObject(it))
                }
                callback.onSuccess(result)
            } catch (e: JSONException) {
                FLog.e("DownloadModuleHandler", "downloadFile assemble result exception!")
                callback.onFail()
            }
        }

    }

    // A user path is stored relative to the usr dir; otherwise a random temp name is used
    private fun resolveFilePath(ext: String, filePath: String): String {
        // The generated name is "tmp_", then MD5Utils' hash of a random UUID, then the extension.
        // It is built even when filePath is returned instead.
        val name = "tmp_" + MD5Utils.getMD5String(UUID.randomUUID().toString()) + ext
        return if (filePath.isNotEmpty()) filePath.substringAfter("finfile://usr/") else name
    }

    /**
     * Canonical paths resolve ".." segments. Requiring the base path plus a separator as prefix
     * excludes the base itself and siblings such as "usr2": with base /data/usr, the path
     * "../usr2/a" gives /data/usr2/a, which fails the check. An IOException also counts as
     * outside.
     */
    private fun isInsideDir(dirPath: String, relativePath: String): Boolean {
        return try {
            val base = File(dirPath).canonicalFile
            val target = File(base, relativePath).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    private fun resolveFileUrl(file: File?, filePath: String): String? {
        file?.takeIf { it.exists() }?.let {
            val url = "finfile://" + it.name
            return if (filePath.isNotEmpty()) filePath else url
        }
        return null
    }

    /**
     * A delegate is used only for the "downloadFile" event, and only if the configured handler
     * reports that it delegates the DownloadFile API.
     */
    private fun findDelegateHandler(event: String, finAppConfig: FinAppConfig): IAppletNetWorkRequestHandler? {
        val delegate = NetworkRequestHandlerHolder.loadRequestHandler(
            finAppConfig.netWorkRequestHandlerClass
        )
        if (event == "downloadFile" && delegate != null && delegate.isAPIDelegated(
                IAppletNetWorkRequestHandler.DelegateNetWorkAPI.DownloadFile)) {
            return delegate
        }
        return null
    }

    /**
     * An unknown taskId is a no-op. A cancelled call later reaches onFailure, which reports
     * "abort".
     */
    fun cancelTask(taskId: String) {
        val call = requests[taskId]
        call?.cancel()
        requests.remove(taskId)
    }

    /**
     * Cancels every in-flight call; each one then reports "abort" through its own onFailure.
     */
    fun cancelAll() {
        for (call in requests.values) {
            call.cancel()
        }
        requests.clear()
    }

}
