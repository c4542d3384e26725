/*
 * Finishes the non-ftpkg branch of a game entry download. Unzip errors and progress go to the
 * download's outer callback, and success sends a one-element list holding the shared package
 * instead of the unzip result.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog

internal class GameEntryDownloadUnzipCallback(
    private val download: GameEntryDownloadCallback
) : FinCallback<Any> {

    override fun onError(code: Int, error: String?) {
        FLog.d("PackageManager", "getGameEntryPackage download unzip onError($code, $error)")
        download.callback.onError(code, error)
    }

    override fun onProgress(status: Int, info: String?) {
        download.callback.onProgress(status, info)
    }

    override fun onSuccess(result: Any) {
        FLog.d("PackageManager", "getGameEntryPackage download unzip onSuccess result=$result")
        val args = listOf(download.pack.element)
        download.callback.onSuccess(args)
    }
}
