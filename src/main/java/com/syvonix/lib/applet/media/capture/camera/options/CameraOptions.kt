package com.syvonix.lib.applet.media.capture.camera.options

import android.app.Activity
import java.io.File

/**
 * What one camera capture asks for, set up by CameraLauncher: the capture type ("IMAGE", "VIDEO"
 * or "ALL"), the longest recording in milliseconds (0 = no limit), the front camera, and the
 * directory the capture is stored in. prepare() makes it the options of the next camera screen,
 * which main.getCameraIntent hands to the camera activity.
 */
class CameraOptions private constructor(activity: Activity) {

    var captureType: String = "IMAGE"

    var maxDuration: Int = 0

    var useFrontCamera: Boolean = false

    var storedDirPath: String = File(activity.cacheDir, "camera").absolutePath

    fun prepare(activity: Activity) {
        File(storedDirPath).mkdirs()
        current = this
    }

    companion object {

        /**
         * The options of the capture started last.
         */
        @JvmStatic
        var current: CameraOptions? = null
            private set

        @JvmStatic
        fun create(activity: Activity): CameraOptions = CameraOptions(activity)
    }
}
