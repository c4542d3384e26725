/*
 * Holds one background fetch result, typed by TOKEN, PRE or PERIODIC and stamped by default with
 * its creation time in milliseconds.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.utils.MD5Utils

data class BackgroundFetchData(
    val fetchType: String = TOKEN,
    val fetchedData: String? = null,
    val token: String? = null,
    val timeStamp: Long = System.currentTimeMillis()
) {
    companion object {
        const val TOKEN = "token"
        const val PRE = "pre"
        const val PERIODIC = "periodic"

        /**
         * Equal fetch types always hash to the same id.
         */
        fun createId(fetchType: String): String {
            return MD5Utils.getMD5String(fetchType)
        }
    }
}
