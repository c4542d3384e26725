/*
 * Unzips a subpackage archive into sourceDir. Once unzipping succeeds, it reports the file at the
 * package's root inside that directory.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

internal class SubpackageUnzipAction(
    private val packageManager: PackageManager,
    val callback: FinCallback<File>
) {

    fun unzipSubpackage(pack: Package, archiveFile: File, sourceDir: File) {
        // pack.root must be non-null. The entry path is computed before unzipping; for example,
        // root sub in directory D gives D/sub.
        val entryFile = File(sourceDir, pack.root!!)
        FLog.d("PackageManager", "getGameSubpackage doUnzip entryFile=${entryFile.absolutePath}")
        packageManager.unzipSubpackage(pack, archiveFile, sourceDir, null, null, EntryFileCallback(this, entryFile))
    }
}
