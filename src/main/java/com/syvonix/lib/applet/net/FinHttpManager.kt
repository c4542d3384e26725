/*
 * Keeps one shared OkHttpClient and sends requests through it asynchronously. The manager and the
 * client are each built lazily under a lock, so FinAppEnv is read only on the first
 * getOkhttpClient call, which fixes the debug logging and host interceptor for the life of the
 * client. request enqueues a call, passes failures to FinHttpFailureCallback and responses wrapped
 * in FinHttpResponse to FinHttpResponseCallback on OkHttp's threads, and returns the Call so it
 * can be cancelled.
 */
package com.syvonix.lib.applet.net

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import com.syvonix.lib.applet.interceptor.AppletInterceptor
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.AppletRequestHelper

import java.io.IOException
import java.util.Vector
import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class FinHttpManager private constructor() {

    companion object {

        /**
         * Seconds, used for the connect, read and write timeouts alike.
         */
        private const val TIME_OUT = 100L

        @JvmStatic
        val instance: FinHttpManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            FinHttpManager()
        }

        @JvmStatic
        private val CLIENT_DEFAULT: OkHttpClient by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            val builder = OkHttpClient.Builder()
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS)

            var isDebugMode = false
            try {
                // Any exception while reading the config leaves logging off, so building the
                // client does not fail.
                isDebugMode = FinAppEnv.finContext?.finAppConfig?.isDebugMode ?: false
            } catch (ignore: Exception) {
                // ignore
            }
            if (isDebugMode) {
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
                builder.addInterceptor(loggingInterceptor)
            }
            AppletRequestHelper.configure(builder)

            val appletActivity = FinAppEnv.appletActivity
            if (appletActivity is FinAppHomeActivity) {
                // Added only if the current applet activity is a FinAppHomeActivity when the
                // client is first built; later activities do not change it.
                builder.addInterceptor(AppletInterceptor(appletActivity.getHost()))
            }

            builder.build()
        }
    }

    private val requests = Vector<Call>()

    /**
     * 获取OKHttpClient
     */
    fun getOkhttpClient(): OkHttpClient {
        return CLIENT_DEFAULT
    }

    /**
     * 创建请求
     */
    fun createRequest(): FinHttpRequest {
        return FinHttpRequest(this)
    }

    /**
     * 移除
     */
    fun removeRequest(call: Call) {
        call.cancel()
        requests.remove(call)
    }

    /**
     * 发送请求
     */
    fun request(
        client: OkHttpClient? = null,
        okHttpRequest: Request,
        failureCallback: FinHttpFailureCallback?,
        responseCallback: FinHttpResponseCallback?
    ): Call {
        // A client passed by the caller, for example one with other timeouts, replaces the shared
        // one; null falls back to CLIENT_DEFAULT.
        val call = (client ?: getOkhttpClient()).newCall(okHttpRequest)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failureCallback?.onFailure(e)
            }
            override fun onResponse(call: Call, response: Response) {
                // With no response callback, the response is closed here so its connection is
                // released; otherwise the callback owns the body and has to consume or close it.
                if (responseCallback == null) {
                    response.close()
                } else {
                    responseCallback.onResponse(FinHttpResponse(response))
                }
            }
        })
        return call
    }
}
