/*
 * Adapts an OkHttp call result to a FinSimpleCallback: a non-empty body goes to onSuccess, and
 * anything else goes to onError with code 0.
 */
package com.syvonix.lib.applet.remotedebug

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import java.io.IOException

/**
 *  @Description 获取远程调试页面列表短连接
 **/
class PageListHttpCallback(private val callback: FinSimpleCallback<String>) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory.
        val json = response.body()?.string()
        if (json.isNullOrEmpty()) {
            callback.onError(0, "json is null or empty")
            return
        }
        callback.onSuccess(json)
    }

    /**
     * OkHttp runs this callback off the main thread, so callers must post any UI or state work
     * themselves.
     */
    override fun onFailure(call: Call, e: IOException) {
        FLog.e("RemoteDebugManager", "getDebugPageList onFailure error:$e")
        callback.onError(0, e.toString())
    }
}
