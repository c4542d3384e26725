package com.syvonix.lib.applet.api.download

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.MapUtils
import com.syvonix.lib.applet.utils.NetworkUtils
import com.syvonix.lib.applet.utils.OkHttpUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.Okio
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * uploadFile {url, filePath, name, header, formData, timeout (60 s), taskId}: posts the file as a
 * multipart part named [name] with the formData fields, reporting onTaskProgressUpdate {taskId,
 * progress, totalBytesSent, totalBytesExpectedToSend} at most every 200 ms, and answers
 * {statusCode, data}. taskAbort cancels it through [abort].
 */
class UploadFileApi(private val host: Host) : BaseApi(host.activity), UploadTaskAborter {

    private val uploads = ConcurrentHashMap<String, Call>()

    override fun apis(): Array<String> = arrayOf("uploadFile")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        val filePath = param.optString("filePath")
        val name = param.optString("name")
        val domainChecker = host.finContext.domainChecker ?: run {
            callback.onFail()
            return
        }
        val checkResult = domainChecker.check(url)
        if (!checkResult.isValid()) {
            illegalDomain(callback, event, checkResult)
            return
        }
        val file = File(host.appConfig.getLocalFileAbsolutePath(context, filePath))
        if (filePath.isEmpty() || !file.isFile) {
            callback.onFail(apiFail(event, "file not exist $filePath"))
            return
        }
        if (name.isEmpty()) {
            callback.onFail(apiFail(event, "name is empty"))
            return
        }
        val taskId = param.optString("taskId")
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        param.optJSONObject("formData")?.let { form ->
            form.keys().forEach { multipart.addFormDataPart(it, form.opt(it).toString()) }
        }
        multipart.addFormDataPart(name, file.name, ProgressFileBody(file, taskId))

        val headers = mutableMapOf("User-Agent" to RequestModuleHandler.getUserAgent())
        headers.putAll(host.finAppConfig.header ?: emptyMap())
        headers.putAll(OkHttpUtil.jsonToMap(param.optJSONObject("header")))
        val referer = AppInfoUtils.getReferer(host.finAppInfo)
        if (!MapUtils.containsKey(headers, "Referer") && referer.isNotEmpty()) {
            headers["Referer"] = referer
        }
        var timeout = param.optLong("timeout")
        if (timeout <= 0) timeout = 60 * 1000L
        val client = host.finContext.okHttpUtil.getOkHttpClient().newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .let { NetworkUtils.applyConfig(it, host.finAppConfig, NetWorkAPI.UploadFile) }
            .build()
        val request = Request.Builder().url(url).headers(Headers.of(headers)).post(multipart.build()).build()
        val key = taskId.ifEmpty { System.nanoTime().toString() }
        val call = client.newCall(request)
        uploads[key] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                uploads.remove(key)
                MainHandler.getHandler().post {
                    when {
                        call.isCanceled -> callback.fail("abort")
                        e is SocketTimeoutException -> callback.fail("time out")
                        else -> callback.onFail(apiFail(event, e.message))
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                uploads.remove(key)
                val data = try {
                    response.body()?.string().orEmpty()
                } catch (e: IOException) {
                    MainHandler.getHandler().post { callback.onFail(apiFail(event, e.message)) }
                    return
                } finally {
                    response.close()
                }
                val result = JSONObject().put("statusCode", response.code()).put("data", data)
                MainHandler.getHandler().post { callback.onSuccess(result) }
            }
        })
    }

    override fun abort(taskId: String) {
        uploads.remove(taskId)?.cancel()
    }

    override fun onDestroy() {
        uploads.values.forEach { it.cancel() }
        uploads.clear()
    }

    private inner class ProgressFileBody(private val file: File, private val taskId: String) : RequestBody() {
        private var lastUpdate = 0L

        override fun contentType(): MediaType? = MediaType.parse("application/octet-stream")

        override fun contentLength(): Long = file.length()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            var sent = 0L
            Okio.source(file).use { source ->
                val buffer = okio.Buffer()
                while (true) {
                    val read = source.read(buffer, 8 * 1024)
                    if (read == -1L) break
                    sink.write(buffer, read)
                    sent += read
                    notifyProgress(sent, total)
                }
            }
        }

        private fun notifyProgress(sent: Long, total: Long) {
            val done = sent >= total
            if (System.currentTimeMillis() - lastUpdate < 200 && !done) return
            lastUpdate = System.currentTimeMillis()
            if (taskId.isEmpty()) return
            val progressInfo = mapOf(
                "taskId" to taskId,
                "progress" to if (total > 0) 100 * sent / total else 100,
                "totalBytesSent" to sent,
                "totalBytesExpectedToSend" to total
            )
            MainHandler.getHandler().post {
                host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(progressInfo), 0, null)
            }
        }
    }
}
