/*
 * Turns the unzip outcome into onResult: a successful unzip means no download is needed (false),
 * and any error asks for one (true).
 */
package com.syvonix.lib.applet.framework

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

internal class FrameworkUnzipCallback(
    private val onResult: (Boolean) -> Unit
) : FinSimpleCallback<Void?>() {

    override fun onSuccess(result: Void?) {
        onResult(false)
    }

    override fun onError(code: Int, message: String?) {
        onResult(true)
    }

}
