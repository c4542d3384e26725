/*
 * Reacts to extracting the main applet archive. Failure removes appletDir and reports code 13016
 * with the extraction message. Success stores the output path on the applet before reportAction
 * records it, then reports success with an empty string.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.ResultCallback

internal class UnzipAppletCallback(
    private val appletDir: String,
    private val outputPath: String,
    private val applet: FinApplet,
    private val reportAction: InstallReportAction,
    private val callback: FinSimpleCallback<String>
) : ResultCallback {

    override fun onFailure(msg: String?) {
        FileUtils.deleteFileOrDirectory(appletDir)
        callback.onError(13016, msg)
    }

    override fun onSuccess() {
        FLog.d("FinStoreImpl", "unzip applet onSuccess")
        applet.path = outputPath
        reportAction.invoke(false)
        callback.onSuccess("")
    }
}
