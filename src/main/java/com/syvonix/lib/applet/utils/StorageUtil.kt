package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

object StorageUtil {

    /**
     * Disk cache directory of the image loader, inside the app's cache directory so the system may
     * reclaim it.
     */
    fun getImageLoaderPath(context: Context): String {
        return File(context.cacheDir, "imageloader").absolutePath
    }
}
