package com.syvonix.lib.applet.utils

/**
 * Told how much of a response body has been read.
 */
interface ProgressListener {
    /**
     * [contentLength] is -1 when unknown; [done] is true once the body has been read to its end.
     */
    fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean)
}
