/*
 * Starts a preload batch. Names already known to have failed are recorded first, then every
 * package is downloaded with a callback that feeds the shared collector.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.modules.ext.WeakHolder
import com.syvonix.lib.applet.rest.model.Package

internal class PreloadBatchAction(
    private val packageManager: PackageManager,
    private val failedNames: List<String>,
    val collector: PreloadResultCollector,
    private val packages: List<Package>
) {

    fun runPreload(holder: WeakHolder<PackageManager>) {
        // Recording these up front counts them toward the collector's total, so a batch whose
        // names have all failed reports without any download.
        failedNames.forEach {
            collector.collectPreloadResult(it, false)
        }

        for (p in packages) {
            packageManager.downloadPackage(p, SubpackageResultCallback(p.name ?: "", this))
        }
    }
}
