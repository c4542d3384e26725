package com.syvonix.lib.applet.media.video

/**
 * The video players of one page, each found by its video id, as the page's video calls reach
 * them.
 */
interface VideoPlayer2 {

    fun play(videoId: String, params: String)

    fun pause(videoId: String, params: String)

    fun seek(videoId: String, position: String)

    fun setSource(videoId: String, src: String)
}
