package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livecontainer.livepusher.LivePlayerContext
import com.syvonix.lib.applet.media.video.livepusher.LivePusherContext
import com.syvonix.lib.applet.media.video.livepusher.PipLivePusherView
import com.syvonix.lib.applet.media.video.player.PlayerContext

/**
 * The layer over the applet screen that holds the fullscreen video player (with the covers laid
 * over it) and the small windows of a video, a live player and a live pusher.
 */
@SuppressLint("ViewConstructor")
class PlayerWindow(private val host: Host) : FrameLayout(host.activity) {

    /** The fullscreen player; hidden until a video is attached to it. */
    val videoPlayer: VideoPlayer by lazy {
        VideoPlayer(context).also {
            it.visibility = View.GONE
            addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    private val coversLayer: FrameLayout by lazy {
        FrameLayout(context).also { addView(it, indexOfChild(videoPlayer) + 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    private var videoPip: VideoView? = null
    private var videoPipContext: PlayerContext? = null
    private var livePlayerPip: VideoView? = null
    private var livePlayerPipContext: LivePlayerContext? = null
    private var livePlayerHome: Triple<ViewGroup, Int, ViewGroup.LayoutParams>? = null
    private var livePusherPip: PipLivePusherView? = null

    fun obtainVideoPlayer(): VideoPlayer = videoPlayer

    /** The layer the covers of a fullscreen video go in. */
    fun getCoversLayout(): FrameLayout = coversLayer

    /** Whether a video plays fullscreen in the window. */
    fun isActive(): Boolean = videoPlayer.visibility == View.VISIBLE

    fun isVideoInPip(): Boolean = videoPip != null

    fun isLivePlayerInPip(): Boolean = livePlayerPip != null

    fun isLivePusherInPip(): Boolean = livePusherPip != null

    private fun addPip(view: View, rect: Rect) {
        val width = (rect.width() * PIP_SCALE).toInt()
        val height = (rect.height() * PIP_SCALE).toInt()
        addView(view, LayoutParams(width, height))
        view.x = (this.width - width - PIP_MARGIN).coerceAtLeast(0).toFloat()
        view.y = (this.height - height - PIP_MARGIN).coerceAtLeast(0).toFloat()
    }

    /** The video goes on in a small window; a tap on it goes back to its page. */
    fun startVideoPip(playerContext: PlayerContext, rect: Rect) {
        val pip = VideoView(host)
        val player = VideoPlayer(context)
        pip.addView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addPip(pip, rect)
        pip.setOnClickListener { backToPage(playerContext.currentPageId()) }
        videoPip = pip
        videoPipContext = playerContext
        playerContext.attachVideoPlayer(player)
    }

    fun stopVideoPip() {
        val pip = videoPip ?: return
        removeView(pip)
        videoPip = null
        videoPipContext?.refreshVideoPlayer()
        videoPipContext = null
    }

    /** The small window is closed: the video stops there. */
    fun closeVideoPip() {
        val context = videoPipContext
        stopVideoPip()
        context?.pause()
        context?.setKeepPipMode(false)
        context?.setInPipMode(false)
    }

    /** The live player's view moves into a small window. */
    fun startLivePlayerPip(livePlayerContext: LivePlayerContext, rect: Rect) {
        val view = livePlayerContext.playerView ?: return
        val parent = view.parent as? ViewGroup ?: return
        livePlayerHome = Triple(parent, parent.indexOfChild(view), view.layoutParams)
        parent.removeView(view)
        val pip = VideoView(host)
        pip.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addPip(pip, rect)
        pip.setOnClickListener { backToPage(livePlayerContext.pageCore?.pageCoreId ?: -1) }
        livePlayerPip = pip
        livePlayerPipContext = livePlayerContext
        livePlayerContext.onEnterPipMode()
    }

    /** The live player's view goes back to its page. */
    fun stopLivePlayerPip() {
        val pip = livePlayerPip ?: return
        val view = livePlayerPipContext?.playerView
        pip.removeAllViews()
        removeView(pip)
        livePlayerHome?.let { (parent, index, params) ->
            if (view != null) parent.addView(view, index.coerceAtMost(parent.childCount), params)
        }
        livePlayerPip = null
        livePlayerHome = null
        livePlayerPipContext = null
    }

    fun closeLivePlayerPip() {
        val context = livePlayerPipContext
        stopLivePlayerPip()
        context?.stop()
        context?.exitPipMode()
    }

    /** A second pusher of the host's class pushes from a small window. */
    fun startLivePusherPip(livePusherContext: LivePusherContext, rect: Rect) {
        val pip = PipLivePusherView(host)
        addPip(pip, rect)
        pip.attachLivePusher(livePusherContext)
        pip.setOnInternalClose { removeView(pip); livePusherPip = null }
        livePusherPip = pip
        livePusherContext.onEnterPipMode()
    }

    fun stopLivePusherPip() {
        val pip = livePusherPip ?: return
        pip.release()
        removeView(pip)
        livePusherPip = null
    }

    fun closeLivePusherPip() {
        livePusherPip?.close()
        stopLivePusherPip()
    }

    /** The screen turned or resized: the small windows stay inside it. */
    fun onScreenChanged() {
        post {
            listOfNotNull(videoPip, livePlayerPip, livePusherPip).forEach { it.moveBy(0f, 0f) }
        }
    }

    private fun backToPage(pageId: Int) {
        val pageStack = host.pageStack ?: return
        val page = pageStack.findPageView(pageId) ?: return
        while (pageStack.currentPage != page && pageStack.popPage()) Unit
    }

    companion object {
        private const val PIP_SCALE = 0.5f
        private const val PIP_MARGIN = 24
    }
}
