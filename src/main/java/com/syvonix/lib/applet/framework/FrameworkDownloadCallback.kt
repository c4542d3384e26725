/*
 * Delivers the outcome of the deduplicated download to the parent's callback, and does nothing
 * when that callback is null. Success hands over parent.info, the FrameworkInfo the download was
 * started for. Failure keeps the code and uses the message, or the localized download-failed
 * string when the message is null.
 */
package com.syvonix.lib.applet.framework

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog

internal class FrameworkDownloadCallback(
    private val parent: FrameworkDownloadLambda
) : FinSimpleCallback<Void?>() {

    override fun onSuccess(result: Void?) {
        FLog.d("FrameworkManager", "downloadFramework onSuccess")
        parent.callback?.onSuccess(parent.info)
    }

    override fun onError(code: Int, message: String?) {
        FLog.e("FrameworkManager", "downloadFramework onError code:$code error:$message")
        parent.callback?.onError(
            code,
            message
                ?: parent.manager.application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed)
        )
    }

}
