package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.rest.model.Package

/**
 * Turns one subpackage download result into a collector entry under packName. Success records it
 * as succeeded and any error records it as failed; the package and the error details are dropped.
 */
internal class SubpackageResultCallback(
    private val packName: String,
    private val batch: PreloadBatchAction
) : FinSimpleCallback<Package>() {

    override fun onSuccess(result: Package) {
        batch.collector.collectPreloadResult(packName, true)
    }

    override fun onError(code: Int, error: String?) {
        batch.collector.collectPreloadResult(packName, false)
    }
}
