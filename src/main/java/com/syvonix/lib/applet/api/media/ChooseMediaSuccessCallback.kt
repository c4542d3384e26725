/*
 * Receives the picker's result. A null or empty file list fails the call; otherwise the compress
 * flag (the opposite of "original") is stored on the handler and the files are queued on its executor.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.model.FileInfo

internal class ChooseMediaSuccessCallback(
    val task: ChooseMediaTask
) {

    fun onFilesChosen(result: Boolean, files: List<FileInfo>?) {
        if (files == null || files.isEmpty()) {
            task.callback.onFail()
            return
        }

        // result is the picker's "original" answer: the files are compressed unless it is set.
        task.handler.compress = !result
        task.handler.executor.execute(FileListRunnable(this, files))
    }
}
