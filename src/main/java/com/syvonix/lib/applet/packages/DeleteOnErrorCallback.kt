/*
 * Wraps a callback so that any error deletes file before the error is passed on. Progress passes
 * through, and success reports pkg instead of the underlying result.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

internal class DeleteOnErrorCallback(
    private val callback: FinCallback<Any>,
    private val pkg: Package,
    private val file: File
) : FinCallback<Any> {

    override fun onError(code: Int, error: String?) {
        file.delete()
        callback.onError(code, error)
    }

    override fun onProgress(status: Int, info: String?) {
        callback.onProgress(status, info)
    }

    override fun onSuccess(result: Any) {
        callback.onSuccess(pkg)
    }
}
