/*
 * Asks the host's offline package factory for a subpackage file and routes the answer through
 * OfflinePackageFileCallback, which may call fetchPackageFile again to retry. With no factory set,
 * nothing is requested and no callback runs.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

internal class PackageFileFetcher(
    val packageManager: PackageManager,
    val pkg: Package,
    val reportError: DownloadErrorHandler,
    val callback: FinCallback<Any>
) {

    fun fetchPackageFile(archiveFile: File) {
        val factory = packageManager.offlinePackageFactory
        factory?.getPackageFile(
            packageManager.context,
            packageManager.appInfo,
            pkg,
            OfflinePackageFileCallback(factory, this, archiveFile)
        )
    }
}
