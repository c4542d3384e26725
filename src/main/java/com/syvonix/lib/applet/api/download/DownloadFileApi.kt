/*
 * Serves the "downloadFile" call by delegating to a lazily created DownloadFileHandler, and lets
 * other code cancel a single download by task id.
 */
package com.syvonix.lib.applet.api.download

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

internal class DownloadFileApi(host: Host) : BaseApi(host.activity) {

    private val downloadModuleHandler: DownloadFileHandler by lazy {
        DownloadFileHandler(host)
    }

    private fun startDownload(event: String, param: JSONObject, callback: ICallback) {
        downloadModuleHandler.downloadFile(event, param, callback)
    }

    /**
     * Called by the taskAbort dispatch for the type "downloadFile".
     */
    fun abortDownload(taskId: String) {
        downloadModuleHandler.cancelTask(taskId)
    }

    override fun apis(): Array<String> {
        return arrayOf(
                "downloadFile"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "downloadFile" -> {
                startDownload(event, param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * Cancels every download on teardown; reading the lazy handler here creates it even if no
     * download was ever started.
     */
    override fun onDestroy() {
        downloadModuleHandler.cancelAll()
    }

}
