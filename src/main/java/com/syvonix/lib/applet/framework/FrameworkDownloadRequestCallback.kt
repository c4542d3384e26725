/*
 * Used by the zip download path, with the same forwarding as the stream one: success goes to
 * onRequestSuccess, and errors go to onRequestFailure with the message run through nullToEmpty.
 */
package com.syvonix.lib.applet.framework

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.request.dedup.FinRequest
import com.syvonix.lib.applet.request.dedup.FinRequestManager

internal class FrameworkDownloadRequestCallback(
    private val request: FinRequest<Void?>
) : FinSimpleCallback<Void?>() {

    override fun onSuccess(result: Void?) {
        FinRequestManager.onRequestSuccess(
            request, result
        )
    }

    override fun onError(code: Int, message: String?) {
        FinRequestManager.onRequestFailure(code, message.nullToEmpty(), request)
    }

}
