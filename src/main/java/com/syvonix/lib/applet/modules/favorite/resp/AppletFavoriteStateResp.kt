/*
 * Response holding a single flag for whether the applet is a favorite.
 */
package com.syvonix.lib.applet.modules.favorite.resp

data class AppletFavoriteStateResp(
    val isFavorite: Boolean
)
