/*
 * Completes the ftpkg branch of a game entry download by forwarding the unzip outcome to the
 * download's outer callback.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package

internal class GameEntryFtpkgCallback(
    private val download: GameEntryDownloadCallback
) : FinCallback<Package> {
    override fun onSuccess(result: Package) {
        FLog.d("PackageManager", "getGameEntryPackage download & unzip ftpkg.z onSuccess result=$result")
        // The Package passed to onSuccess is only logged; the caller receives a one-element list
        // built from the shared reference.
        val args = listOf(download.pack.element)
        download.callback.onSuccess(args)
    }

    override fun onError(code: Int, error: String?) {
        FLog.e("PackageManager", "getGameEntryPackage download & unzip ftpkg.z onError($code, $error)")
        download.callback.onError(code, error)
    }

    override fun onProgress(status: Int, info: String?) {
        download.callback.onProgress(status, info)
    }
}
