/*
 * Finishes one subpackage extraction. Success leaves a marker file in markerDir named for the
 * package, and both outcomes tick the shared counter so the overall completion count still
 * advances.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.ResultCallback
import java.io.File

internal class MarkerFileCallback(
    private val pkg: Package,
    private val counterAction: SubpackageCounterAction,
    private val markerDir: File
) : ResultCallback {
    override fun onFailure(msg: String?) {
        counterAction()
    }

    override fun onSuccess() {
        File(markerDir, AppUtils.getMarkerFileName(pkg, false)).createNewFile()
        counterAction()
    }
}
