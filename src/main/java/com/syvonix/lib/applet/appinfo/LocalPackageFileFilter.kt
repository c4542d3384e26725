/*
 * Selects files under a local applet store by comparing an environment type with a target type and
 * the applet's current version directory.
 */
package com.syvonix.lib.applet.appinfo

import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.Package
import java.io.File
import java.io.FileFilter

internal class LocalPackageFileFilter(
        private val envType: String,
        private val packages: List<Package>?,
        private val targetType: String,
        private val appletId: String, private val version: String
) : FileFilter {

    override fun accept(file: File?): Boolean {
        file ?: return false
        val name = file.absolutePath
        // With no package list, only files of the target environment outside "appletId/version/"
        // are accepted; e.g. appletId "app1", version "2.0", path ".../app1/2.0/x" is rejected.
        if (packages.isNullOrEmpty()) {
            return envType == targetType && !name.contains("$appletId/$version/")
        } else {
            when {
                // With packages given, files still downloading are never accepted.
                name.endsWith(".downloading") -> {
                    return false
                }
                envType == targetType -> {
                    if (packages.find { name.contains("$appletId/$version/") } != null) {
                        return false
                    }
                }
                // For another environment, release and trial files are refused; any other type
                // falls through and is accepted.
                envType == FinAppletType.RELEASE.value || envType == FinAppletType.TRIAL.value -> {
                    return false
                }
            }
            return true
        }
    }
}
