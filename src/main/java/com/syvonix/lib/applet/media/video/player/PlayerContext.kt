package com.syvonix.lib.applet.media.video.player

import android.view.Surface
import android.view.View
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.server.OnPreparedImpl
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The applet side of one video player of the player service: it plays the page's source, draws it
 * on the video view it is bound to (or, for fullscreen and picture-in-picture, on the view it is
 * attached to), and keeps the picture-in-picture and reuse state of the player.
 */
class PlayerContext(val host: Host, private val player: IPlayer) {

    var playerId: String = player.playerId
        private set

    private var pageId: Int = player.pageId

    /** The page's own video view. */
    var videoPlayer: VideoPlayer? = null
        private set

    /** The view the video is drawn on now: the page's own, or the player window's. */
    private var displayView: VideoPlayer? = null

    private var src: String? = null
    private var title: String? = null
    private var prepared = false
    private var stopped = false
    private var playWhenPrepared = false
    private var seekWhenPrepared = -1
    private var fullscreen = false
    private var keepPipMode = false
    private var inPipMode = false
    private var reused = false

    fun obtainPlayerId(): String = playerId

    fun currentPageId(): Int = pageId

    fun getVideoPlayerView(): VideoPlayer? = videoPlayer

    /** Sets the source and prepares it; a reused context already playing [src] keeps playing. */
    fun setSource(src: String, title: String? = null) {
        if (reused && src == this.src) {
            reused = false
            return
        }
        this.src = src
        this.title = title
        prepared = false
        stopped = false
        player.prepare(src, title, object : OnPreparedImpl() {
            override fun onPreparedAtMainThread() {
                prepared = true
                if (seekWhenPrepared >= 0) {
                    player.seekTo(seekWhenPrepared)
                    seekWhenPrepared = -1
                }
                if (playWhenPrepared) {
                    playWhenPrepared = false
                    player.start()
                }
            }
        })
    }

    fun play() {
        if (prepared) player.start() else {
            playWhenPrepared = true
            prepareAgainIfStopped()
        }
    }

    /** A stopped player must be prepared again before it can start or seek. */
    private fun prepareAgainIfStopped() {
        val src = this.src
        if (stopped && src != null) setSource(src, title)
    }

    fun pause() {
        playWhenPrepared = false
        if (prepared) player.pause()
    }

    fun stop() {
        playWhenPrepared = false
        if (prepared) {
            player.stop()
            prepared = false
            stopped = true
        }
    }

    /** Seeks to [position] milliseconds. */
    fun seek(position: Int) {
        if (prepared) player.seekTo(position) else {
            seekWhenPrepared = position
            prepareAgainIfStopped()
        }
    }

    fun setPlaybackRate(rate: Float) {
        player.setSpeed(rate)
    }

    fun currentPosition(): Int = player.currentPosition

    fun duration(): Int = player.duration

    /** One of IPlayer's states (4 started, 5 paused, ...). */
    fun state(): Int = player.state

    fun videoSize(): Pair<Int, Int> = Pair(player.videoWidth, player.videoHeight)

    /** The page's own video view: it shows the video from now on. */
    fun bindVideoPlayer(videoPlayer: VideoPlayer?) {
        this.videoPlayer = videoPlayer
        if (videoPlayer != null) display(videoPlayer)
    }

    /** Shows the video on another view (the player window's) while the page's own view stays bound. */
    fun attachVideoPlayer(videoPlayer: VideoPlayer) {
        display(videoPlayer)
        videoPlayer.visibility = View.VISIBLE
    }

    private fun display(view: VideoPlayer) {
        val previous = displayView
        if (previous != null && previous != view && previous != videoPlayer) {
            previous.visibility = View.GONE
        }
        displayView = view
        view.pageId = pageId
        view.playerId = playerId
        view.addListener { if (displayView == view) setSurface(it) }
    }

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    /** Draws the video on the page's own view again. */
    fun refreshVideoPlayer() {
        videoPlayer?.let { display(it) }
    }

    fun setSurface(surface: Surface?) {
        player.setSurface(surface)
    }

    fun isFirstFrameRendered(): Boolean = displayView?.isFirstFrameRendered == true

    /** Keeps the small window (and the playing video) when the page is left. */
    fun setKeepPipMode(keep: Boolean) {
        keepPipMode = keep
    }

    /** The page is left with the small window kept: the video goes on playing. */
    fun onKeepPipMode() {
        if (keepPipMode && prepared && player.state == STATE_PAUSED) player.start()
    }

    fun setInPipMode(inPipMode: Boolean) {
        this.inPipMode = inPipMode
    }

    fun isInPipMode(): Boolean = inPipMode

    /** A video kept in the small window can be taken over by the same video on another page. */
    fun isReusable(): Boolean = keepPipMode && inPipMode

    fun reuseTag(): String? = src

    fun prepareForReuse() {
        keepPipMode = false
        inPipMode = false
    }

    fun updatePageId(pageId: Int) {
        this.pageId = pageId
    }

    fun updatePlayerId(playerId: String) {
        this.playerId = playerId
    }

    fun setReused(reused: Boolean) {
        this.reused = reused
    }

    fun release() {
        try {
            player.release()
        } catch (e: Exception) {
            FLog.e(TAG, "release", e)
        }
        videoPlayer = null
        displayView = null
    }

    companion object {
        private const val TAG = "PlayerContext"
        private const val STATE_PAUSED = 5
    }
}
