package com.syvonix.lib.applet.api.download

import android.util.Base64
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.AppletRequestHelper
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.MapUtils
import com.syvonix.lib.applet.utils.NetworkUtils
import com.syvonix.lib.applet.utils.OkHttpUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.http.HttpMethod
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory

/**
 * The request API: an HTTP call to a URL of the applet's allowed domains, answered with
 * {statusCode, header, cookies, data}. Calls are kept by taskId until they end so that taskAbort
 * can cancel them; the host's IAppletNetWorkRequestHandler may take the call over instead.
 */
class RequestModuleHandler(private val host: Host) {

    companion object {
        private const val TAG = "RequestModuleHandler"

        /** The User-Agent every request of an applet carries unless its headers set one. */
        @JvmStatic
        fun getUserAgent(): String = System.getProperty("http.agent").orEmpty()
    }

    private val requests = ConcurrentHashMap<String, Call>()

    /** The host's handler when it takes over [event] (only "request"), else null. */
    fun getRequestHandler(event: String, finAppConfig: FinAppConfig): IAppletNetWorkRequestHandler? {
        val handler = NetworkRequestHandlerHolder.loadRequestHandler(finAppConfig.netWorkRequestHandlerClass)
        if (event == "request" && handler != null &&
            handler.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.Request)) {
            return handler
        }
        return null
    }

    /**
     * {url, method (GET), header, data, dataType (json), responseType (text|arraybuffer), timeout
     * (60 s), taskId}; [socketFactory] binds the call to a network (forced cellular).
     */
    fun request(event: String, param: JSONObject, callback: ICallback, socketFactory: SocketFactory?) {
        val finAppConfig = host.finAppConfig
        val delegate = getRequestHandler(event, finAppConfig)
        if (delegate != null) {
            delegateRequest(delegate, event, param, callback)
            return
        }

        val url = param.optString("url")
        if (url.isBlank() || !URLUtil.isNetworkUrl(url)) {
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

        val method = param.optString("method", "GET").ifEmpty { "GET" }.uppercase()
        val headers = mutableMapOf("User-Agent" to getUserAgent())
        headers.putAll(finAppConfig.header ?: emptyMap())
        headers.putAll(OkHttpUtil.jsonToMap(param.optJSONObject("header")))
        val referer = AppInfoUtils.getReferer(host.finAppInfo)
        if (!MapUtils.containsKey(headers, "Referer") && referer.isNotEmpty()) {
            headers["Referer"] = referer
        }
        val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
            ?: "application/json".also { headers["Content-Type"] = it }

        val data = param.opt("data")
        val requestBuilder = try {
            Request.Builder().headers(Headers.of(headers))
        } catch (e: Exception) {
            callback.onFail(apiFail(event, e.message))
            return
        }
        if (method == "GET" || method == "HEAD" || !HttpMethod.permitsRequestBody(method)) {
            // Data of a GET goes into the query string.
            val httpUrl = HttpUrl.parse(url)?.newBuilder() ?: run {
                callback.onFail(apiFail(event, "Not a web url($url)"))
                return
            }
            (data as? JSONObject)?.let { json ->
                json.keys().forEach { httpUrl.addQueryParameter(it, json.opt(it).toString()) }
            }
            requestBuilder.url(httpUrl.build()).method(method, null)
        } else {
            val bodyText = when {
                data == null || data == JSONObject.NULL -> ""
                data is JSONObject && contentType.contains("x-www-form-urlencoded") ->
                    data.keys().asSequence().joinToString("&") {
                        java.net.URLEncoder.encode(it, "UTF-8") + "=" + java.net.URLEncoder.encode(data.opt(it).toString(), "UTF-8")
                    }
                else -> data.toString()
            }
            val body = if (param.optBoolean("isBase64")) {
                RequestBody.create(MediaType.parse(contentType), Base64.decode(bodyText, Base64.NO_WRAP))
            } else {
                RequestBody.create(MediaType.parse(contentType), bodyText)
            }
            requestBuilder.url(url).method(method, body)
        }

        var timeout = param.optLong("timeout")
        if (timeout <= 0) timeout = 60 * 1000L
        val builder = host.finContext.okHttpUtil.getOkHttpClient().newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .let { NetworkUtils.applyConfig(it, finAppConfig, NetWorkAPI.Request) }
        socketFactory?.let { builder.socketFactory(it) }
        if (finAppConfig.isIgnoreWebviewCertAuth) {
            AppletRequestHelper.ignoreCertAuth(builder)
        }

        val taskId = param.optString("taskId")
        val key = taskId.ifEmpty { System.nanoTime().toString() }
        val call = builder.build().newCall(requestBuilder.build())
        requests[key] = call
        val dataType = param.optString("dataType", "json")
        val responseType = param.optString("responseType", "text")
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                requests.remove(key)
                MainHandler.getHandler().post {
                    when {
                        e is UnknownHostException -> unknownHost(callback, "$event:fail")
                        call.isCanceled -> callback.fail("abort")
                        e is SocketTimeoutException -> callback.fail("time out")
                        else -> callback.onFail(apiFail(event, e.message))
                    }
                }
                FLog.e(TAG, "request onFailure : " + e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                requests.remove(key)
                val result = try {
                    val bytes = response.body()?.bytes() ?: ByteArray(0)
                    val headers = HeaderUtils.splitHeaders(HeaderUtils.toHeaderMap(response.headers()))
                    apiOk(event)
                        .put("statusCode", response.code())
                        .put("header", headers.getHeader())
                        .put("cookies", headers.getCookies())
                        .put("data", responseData(bytes, dataType, responseType))
                } catch (e: Exception) {
                    MainHandler.getHandler().post { callback.onFail(apiFail(event, e.message)) }
                    return
                } finally {
                    response.close()
                }
                MainHandler.getHandler().post { callback.onSuccess(result) }
            }
        })
    }

    /** An arraybuffer answer is base64; json data is parsed when it is JSON, else kept as text. */
    private fun responseData(bytes: ByteArray, dataType: String, responseType: String): Any {
        if (responseType == "arraybuffer") return Base64.encodeToString(bytes, Base64.NO_WRAP)
        val text = String(bytes, Charsets.UTF_8)
        if (dataType != "json") return text
        return runCatching {
            when (val value = JSONTokener(text).nextValue()) {
                is JSONObject, is JSONArray -> value
                else -> text
            }
        }.getOrDefault(text)
    }

    private fun delegateRequest(handler: IAppletNetWorkRequestHandler, event: String, param: JSONObject, callback: ICallback) {
        handler.getRequestResult(host.finAppInfo, param, object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
            override fun dispatchResult(
                delegateResult: DelegateResult,
                statusCode: Int,
                data: String?,
                responseHeaders: Map<String, List<String>?>,
                errMsg: String?
            ) {
                MainHandler.getHandler().post {
                    if (delegateResult != DelegateResult.SUCCESS) {
                        callback.fail(errMsg ?: "")
                        return@post
                    }
                    val headers = HeaderUtils.splitHeaders(responseHeaders.mapValues { it.value.orEmpty() })
                    callback.onSuccess(
                        apiOk(event).put("statusCode", statusCode)
                            .put("header", headers.getHeader())
                            .put("cookies", headers.getCookies())
                            .put("data", responseData((data ?: "").toByteArray(), param.optString("dataType", "json"), "text"))
                    )
                }
            }
        }, object : IAppletNetWorkRequestHandler.ChunkedDispatchCallback {
            override fun dispatchChunked(chunked: ByteArray, isComplete: Boolean) {
            }
        })
    }

    /** Cancelling makes the call fail with "abort". */
    fun cancelTask(taskId: String) {
        requests.remove(taskId)?.cancel()
    }

    fun destroy() {
        requests.values.forEach { it.cancel() }
        requests.clear()
    }
}
