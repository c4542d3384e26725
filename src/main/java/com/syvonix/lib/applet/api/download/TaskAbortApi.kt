/*
 * Dispatches the "taskAbort" call to one of three optional handlers chosen by the "type"
 * parameter, which defaults to "request", and cancels the task with the given id.
 */
package com.syvonix.lib.applet.api.download

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class TaskAbortApi(
    context: Context,
    private val requestHandler: RequestApi?,
    private val downloadHandler: DownloadFileApi?,
    private val uploadHandler: UploadTaskAborter?
) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("taskAbort")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        val taskId = param.optString("taskId")
        val type = param.optString("type", "request")
        // A missing or empty taskId, an unknown type or an absent handler all return without
        // calling the callback, which is never used here.
        if (taskId.isNullOrEmpty()) {
            return
        }
        when (type) {
            "request" -> requestHandler?.cancelTask(taskId)
            "downloadFile" -> downloadHandler?.abortDownload(taskId)
            "uploadFile" -> uploadHandler?.abort(taskId)
        }
    }

}
