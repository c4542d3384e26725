/*
 * Executor job that passes the chosen files and the task's original API callback to the handler's
 * handleChosenFiles.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.model.FileInfo

internal class FileListRunnable(
    private val callback: ChooseMediaSuccessCallback,
    private val files: List<FileInfo>
) : Runnable {

    override fun run() {
        callback.task.handler.handleChosenFiles(files, callback.task.callback)
    }
}
