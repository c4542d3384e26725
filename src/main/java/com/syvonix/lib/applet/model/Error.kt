package com.syvonix.lib.applet.model

/**
 * An applet start or load failure as shown on the error page: code, title and message.
 */
data class Error(
    val errCode: Int,
    val title: String,
    val message: String
) {
    companion object {
        /**
         * Unpack failures (13004 unzip, 13015 no path, 13016 applet unzip, 13017 no package json)
         * leave broken files on disk, so only they wipe the applet's disk cache before a reload.
         */
        private val CLEAR_DISK_CACHE_CODES = setOf(13004, 13015, 13016, 13017)

        @JvmStatic
        fun shouldClearDiskCacheWithErrorCode(error: Error): Boolean {
            return error.errCode in CLEAR_DISK_CACHE_CODES
        }
    }
}
