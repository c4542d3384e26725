package com.syvonix.lib.applet.api.download

/** What taskAbort needs of the uploadFile API: cancelling an upload by its taskId. */
interface UploadTaskAborter {
    fun abort(taskId: String)
}
