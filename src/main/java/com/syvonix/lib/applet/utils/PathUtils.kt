package com.syvonix.lib.applet.utils

import java.io.File

object PathUtils {

    /**
     * True for an absolute path of an existing file on the device. An applet path such as
     * "/images/a.png" is relative to the applet package and does not exist at the file system root,
     * so it gives false.
     */
    fun isAbsolutePath(path: String): Boolean {
        val file = File(path)
        return file.isAbsolute && file.exists()
    }
}
