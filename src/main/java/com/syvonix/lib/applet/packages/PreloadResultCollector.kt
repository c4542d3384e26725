/*
 * Gathers the outcome of each subpackage preload in a batch. Once every expected result has
 * arrived, it reports the whole batch as up to two bridge messages: one naming the packages that
 * succeeded and one naming those that failed.
 */
package com.syvonix.lib.applet.packages

internal class PreloadResultCollector(
    private val packageManager: PackageManager,
    private val successNames: MutableList<String>,
    private val failNames: MutableList<String>,
    private val totalCount: Int,
    private val allNames: List<String>,
    private val notifier: SubpackagePreloadNotifier
) {

    fun collectPreloadResult(packName: String, success: Boolean) {
        if (success) {
            successNames.add(packName)
        } else {
            failNames.add(packName)
        }

        // Reporting waits until success and fail counts together reach totalCount; with totalCount
        // 3 and two results in, the call returns here.
        if (successNames.size + failNames.size < totalCount) {
            return
        }

        val successPackNames = mutableListOf<String>()
        val failPackNames = mutableListOf<String>()

        // Names are classified by the name of the package they resolve to, so a requested name
        // with no matching package always lands in the fail list.
        allNames.forEach {
            val pkg = packageManager.findPackage(it)
            if (pkg != null) {
                if (successNames.contains(pkg.name)) {
                    successPackNames.add(it)
                } else {
                    failPackNames.add(it)
                }
            } else {
                failPackNames.add(it)
            }
        }

        if (successPackNames.isNotEmpty()) {
            notifier.sendPreloadMessage("${successPackNames.joinToString()} success")
        }
        if (failPackNames.isNotEmpty()) {
            notifier.sendPreloadMessage("${failPackNames.joinToString()} fail")
        }
    }
}
