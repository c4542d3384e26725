package com.syvonix.lib.applet.ipc

import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Main-process side calls into a running applet's process.
 */
class IpcHelper private constructor() {

    companion object {
        private const val TAG = "IpcHelper"

        @JvmStatic
        val instance: IpcHelper by lazy { IpcHelper() }
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Hands [apiName] with [params] to the applet's main-process call handler after [delayMillis];
     * the applet's answer, or a failure to reach it, comes back through [callback].
     */
    fun callApi(call: IpcCall, apiName: String, params: String, delayMillis: Long, callback: ApiCallback?) {
        handler.postDelayed({
            try {
                call.callback.callInAppletProcess(apiName, params, callback)
            } catch (e: Exception) {
                FLog.e(TAG, "callApi $apiName", e)
                callback?.onError(-1, e.message)
            }
        }, delayMillis)
    }
}
