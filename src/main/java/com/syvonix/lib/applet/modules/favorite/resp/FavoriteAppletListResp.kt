/*
 * Response listing favorited applets: a total count plus entries with user id, app id, name, logo
 * and creation time.
 */
package com.syvonix.lib.applet.modules.favorite.resp

data class FavoriteAppletListResp(
    val apiServer: String,
    val total: Int,
    val list: List<Data>
) {
    /**
     * As an inner class, each Data holds a reference to its enclosing response and can only be
     * built through one.
     */
    inner class Data(
        val currentUserId: String,
        val appId: String,
        val name: String,
        val logo: String,
        val create_time: Long
    )
}
