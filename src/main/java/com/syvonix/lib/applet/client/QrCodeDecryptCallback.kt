/*
 * A start from an applet code arrives here as a callback once the code is resolved. On success the
 * callback rebuilds the start as a decrypt request and hands it to the manager's decrypt route, so
 * the start continues from there with the same callbacks.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback

/**
 * The encrypted start info an applet code resolved to is started as a decrypt request with the
 * code request's options; a failure goes to the start callback.
 */
internal class QrCodeDecryptCallback(
    private val manager: FinAppManager,
    private val context: Context,
    private val qrCode: String,
    private val request: QrCodeFinAppletRequest,
    private val callback: FinCallback<*>?,
    private val componentCallback: ComponentCallback?
) : FinCallback<String> {

    override fun onSuccess(result: String) {
        // The result string becomes the payload of the decrypt request.
        val decryptRequest = DecryptFinAppletRequest(result)
        // The single task, single process, multi-same-applet and hidden close button flags are
        // copied over, so the decrypt route launches as the code request asked.
        decryptRequest.setSingleTask(request.isSingleTask)
            .setSingleProcess(request.isSingleProcess)
            .setEnableMultiSameApplet(request.enableMultiSameApplet)
            .setHideMiniProgramCloseButton(request.isHideMiniProgramCloseButton)
        // These two options are plain properties, so they are set outside the builder chain.
        decryptRequest.enableMultiComponent = request.enableMultiComponent
        decryptRequest.from = request.from
        manager.dispatchToDecrypt(context, decryptRequest, callback, componentCallback)
    }

    override fun onError(code: Int, error: String?) {
        // With a null callback the error is dropped.
        callback?.onError(code, error)
    }

    /**
     * Progress reports while the code resolves are not passed on.
     */
    override fun onProgress(status: Int, info: String?) {
    }
}
