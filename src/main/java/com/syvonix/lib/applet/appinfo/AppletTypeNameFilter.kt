/*
 * Accepts only names that exactly equal one of the FinAppletType string codes, such as "release"
 * or "trial".
 */
package com.syvonix.lib.applet.appinfo

import com.syvonix.lib.applet.modules.store.FinAppletType
import java.io.File
import java.io.FilenameFilter

internal object AppletTypeNameFilter : FilenameFilter {

    override fun accept(dir: File?, name: String): Boolean {
        return name in FinAppletType.values().map { it.value }
    }
}
