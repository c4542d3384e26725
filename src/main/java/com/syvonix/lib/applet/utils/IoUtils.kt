package com.syvonix.lib.applet.utils

import java.io.Closeable

object IoUtils {

    /**
     * Closes each stream in turn; null entries are skipped and a failing close is only printed, so
     * the remaining streams are still closed.
     */
    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        for (closeable in closeables) {
            try {
                closeable?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
