package com.syvonix.lib.applet.framework

import android.content.Context
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.FileUtils

/**
 * Names of the framework archives, "<version>_<sequence>.zip" or "<version>_<sequence>.ftpkg.z".
 */
internal object FrameworkFiles {

    /** The archive's lock file ("<archive>.lock", kept beside it) is no archive of the version. */
    fun matchesVersion(fileName: String, version: String): Boolean {
        return fileName.startsWith(version + "_") && !fileName.endsWith(".lock")
    }

    /**
     * Before a framework version is downloaded, the archives of other versions are deleted.
     */
    fun prepareDownload(context: Context, storeName: String, version: String) {
        AppUtils.getFrameworkDir(context, storeName).listFiles()?.forEach {
            if (!matchesVersion(it.name, version)) {
                FileUtils.deleteFileOrDirectory(it.absolutePath)
            }
        }
    }
}
