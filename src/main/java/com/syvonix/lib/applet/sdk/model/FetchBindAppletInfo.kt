/*
 * Holds one bound applet read from JSON; its status number maps to AppletStatus, and setting
 * apiServer turns a relative logo into a full address.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchBindAppletInfo(
        val miniAppId: String,
        val name: String,
        val appClass: String,
        @SerializedName("displayStatus")
        private var tmpStatus: Int,
        val desc: String,
        val detailDesc: String,
        var logo: String,
        val isForbidden: Boolean
) {
    /**
     * Matches by declaration position, so 0 gives the first constant, and a negative or
     * out-of-range number gives null.
     */
    fun getDisplayStatus(): AppletStatus? {
        AppletStatus.values().forEach {
            if (it.ordinal == tmpStatus) {
                return it
            }
        }
        return null
    }

    var apiServer: String = ""
        // Drops a trailing slash and prefixes a relative logo path with the server address
        internal set(value) {
            field = value.removeSuffix("/")
            if (!logo.startsWith("http")) {
                logo = apiServer + logo
            }
        }
}
