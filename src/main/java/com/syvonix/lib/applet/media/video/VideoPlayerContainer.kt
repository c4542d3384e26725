package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.page.PageCore
import android.widget.FrameLayout

/**
 * The video players of one page, each found by its video id, as the page's video calls reach
 * them. A video's view and its player (in the player service) are made when its source is first
 * set; play, pause and seek wait for the player when it is still being made.
 */
@SuppressLint("ViewConstructor")
class VideoPlayerContainer(private val pageCore: PageCore) : FrameLayout(pageCore.context) {

    val pageCoreId: Int
        get() = pageCore.pageCoreId

    private val players = LinkedHashMap<String, VideoPlayer>()

    init {
        PlayerWindowManager.registerVideoPlayerContainer(this)
    }

    fun findVideoPlayer(playerId: String): VideoPlayer? = players[playerId]

    fun setSource(videoId: String, src: String) {
        if (players[videoId] == null) {
            val view = VideoPlayer(context)
            players[videoId] = view
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            PlayerServiceManager.createPlayerContext(pageCore.host, pageCoreId, videoId, src) {
                it.bindVideoPlayer(view)
            }
        }
        withPlayer(videoId) { it.setSource(src) }
    }

    fun play(videoId: String, params: String) {
        withPlayer(videoId) { it.play() }
    }

    fun pause(videoId: String, params: String) {
        withPlayer(videoId) { it.pause() }
    }

    /** Seeks to [position] seconds. */
    fun seek(videoId: String, position: String) {
        val ms = ((position.toDoubleOrNull() ?: return) * 1000).toInt()
        withPlayer(videoId) { it.seek(ms) }
    }

    private fun withPlayer(videoId: String, action: (com.syvonix.lib.applet.media.video.player.PlayerContext) -> Unit) {
        if (players[videoId] == null) return
        PlayerServiceManager.obtainPlayerContext(pageCore.host.appId, pageCoreId, videoId, action)
    }

    /** The page is gone: its players are released. */
    fun release() {
        players.keys.forEach { PlayerServiceManager.destroyPlayerContext(pageCore.host.appId, pageCoreId, it) }
        players.clear()
        removeAllViews()
        PlayerWindowManager.unregisterVideoPlayerContainer(this)
    }
}
