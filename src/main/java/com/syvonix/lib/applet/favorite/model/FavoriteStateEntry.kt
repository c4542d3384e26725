/*
 * Records one user's favorite flag for one applet; as a data class, equality compares all three
 * fields.
 */
package com.syvonix.lib.applet.favorite.model

/**
 * 是否收藏的实体类
 *
 * @param userId 用户ID
 * @param appId 小程序ID
 * @param favorite 收藏状态
 *  - true 收藏
 *  - false 未收藏
 */
internal data class FavoriteStateEntry(
    val userId: String,
    val appId: String,
    val favorite: Boolean

) {
    override fun toString(): String {
        // Prints under the label AppletFavoriteBean with the flag shown as state.
        return "AppletFavoriteBean(userId=$userId, appId=$appId, state=$favorite)"
    }
}
