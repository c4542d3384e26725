package com.syvonix.lib.applet.media.camera.capture

import android.app.Activity
import com.syvonix.lib.applet.f.a.camera.CameraLauncher

/**
 * The chooseMedia name of [CameraLauncher]: each setter goes to the launcher's one.
 */
class CameraCaptureBuilder(activity: Activity) {

    private val launcher = CameraLauncher(activity)

    /** "IMAGE", "VIDEO" or "ALL". */
    fun setCaptureMode(mode: String) = apply { launcher.setCaptureType(mode) }

    /** In milliseconds. */
    fun setMaxDuration(maxDuration: Int) = apply { launcher.setMaxCount(maxDuration) }

    fun setUseFrontCamera(useFront: Boolean) = apply { launcher.setCompress(useFront) }

    fun setSaveDirectory(path: String) = apply { launcher.setStoredDirPath(path) }

    fun launch(tag: String, requestCode: Int) = launcher.capture(tag, requestCode)
}
