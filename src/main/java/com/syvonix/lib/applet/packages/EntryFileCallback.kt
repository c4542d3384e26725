/*
 * Passes unzipSubpackage's outcome to the owning action's callback. On success it supplies the
 * precomputed entry file in place of the unzip result.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.interfaces.FinCallback
import java.io.File

internal class EntryFileCallback(
    private val action: SubpackageUnzipAction,
    private val entryFile: File
) : FinCallback<Any> {

    override fun onError(code: Int, error: String?) {
        action.callback.onError(code, error)
    }

    override fun onProgress(status: Int, info: String?) {
        action.callback.onProgress(status, info)
    }

    override fun onSuccess(result: Any) {
        action.callback.onSuccess(entryFile)
    }
}
