/*
 * Passes a subpackage download failure to the callback. A null message is replaced by the
 * localized subpackage-download-failed text, while an empty message passes through unchanged.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty

internal class DownloadErrorHandler(
    private val packageManager: PackageManager,
    private val callback: FinCallback<Any>
) {

    fun reportDownloadError(code: Int, message: String?) {
        callback.onError(
            code,
            message ?: packageManager.context.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).defaultIfEmpty()
        )
    }
}
