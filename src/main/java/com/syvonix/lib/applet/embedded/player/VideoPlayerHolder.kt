package com.syvonix.lib.applet.embedded.player

import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.page.PageCore

/**
 * The page's video player of [playerId], looked up on every access (null while the page has none).
 */
class VideoPlayerHolder(private val pageCore: PageCore, private val playerId: String) {

    fun getVideoPlayer(): VideoPlayer? = pageCore.videoPlayers.findVideoPlayer(playerId)
}
