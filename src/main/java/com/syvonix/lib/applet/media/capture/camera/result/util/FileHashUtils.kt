package com.syvonix.lib.applet.media.capture.camera.result.util

import com.syvonix.lib.applet.utils.FileUtils
import java.io.File

/**
 * The content hash of a captured file (its MD5 in hex), kept with the capture result.
 */
object FileHashUtils {

    @JvmStatic
    fun hash(path: String): String = FileUtils.getFileMd5(File(path))
}
