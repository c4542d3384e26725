/*
 * Shows a second copy of a page's live pusher in a small window. attachLivePusher copies the page
 * pusher's parameters, switches the copy to pip mode, builds a new pusher core through
 * LivePusherManager, puts its view into the container and resumes it. A host lifecycle observer
 * then passes pause and resume on to that copy. Tapping the window pops pages until the page that
 * owns the original pusher is on top. The close button, or an error from the copy, runs close,
 * which releases the copy, calls the internal close callback and tells PlayerWindowManager the
 * pusher has left pip mode.
 */
package com.syvonix.lib.applet.media.video.livepusher

import android.graphics.Color
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.VideoView
import com.syvonix.lib.applet.media.video.livecontainer.LivePusherManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

/**
 * 小窗形式显示直播推流
 */
internal class PipLivePusherView(private val host: Host) : VideoView(host) {

    /**
     * Context of the small-window copy; it is null before attachLivePusher succeeds and again
     * after release.
     */
    var pipLivePusherContext: LivePusherContext? = null
    /**
     * The page's own pusher context; close does nothing until attachLivePusher has stored it.
     */
    private var livePusherContext: LivePusherContext? = null
    private var internalCloseCallback: (() -> Unit)? = null

    private val pipLivePusherContainer: FrameLayout by lazy {
        findViewById<FrameLayout>(R.id.pip_live_pusher_container)
    }

    private val closeBtn: ImageView by lazy {
        findViewById<ImageView>(R.id.pip_live_pusher_close_btn)
    }

    /**
     * Registered in attachLivePusher and removed in release and onDetachedFromWindow, so only an
     * attached copy follows the host's pause and resume.
     */
    private val lifecycleObserver: LifecycleObserverAdapter = object : LifecycleObserverAdapter() {
        override fun onPause() {
            super.onPause()
            pipLivePusherContext?.pause()
        }

        override fun onResume() {
            super.onResume()
            pipLivePusherContext?.resume()
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_pip_live_pusher, this, true)
        id = R.id.fin_applet_pip_live_pusher
        setBackgroundColor(Color.BLACK)
        // With no pageCore, the lookup uses id -1. If findPageView returns nothing, no page is
        // popped.
        setOnClickListener {
            livePusherContext?.run {
                val pageStack = host.pageStack
                if (pageStack != null) {
                    pageStack.findPageView(pageCore?.pageCoreId ?: -1)?.let {
                        // The loop ends once the owning page is current, because findPageView
                        // found that page in this stack.
                        while (pageStack.currentPage != it) {
                            pageStack.popPage()
                        }
                    }
                }
            }
        }
        closeBtn.setOnClickListener {
            close()
        }
    }

    /**
     * Stops, destroys and detaches the small-window pusher but keeps livePusherContext, so the page
     * link is still known afterwards.
     */
    fun release() {
        pipLivePusherContext?.pause()
        pipLivePusherContext?.run { pusherView?.let { pusher?.onDestroyLivePusher(context, nativeViewId.orEmpty(), it) } }
        pipLivePusherContainer.removeAllViews()
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
        pipLivePusherContext = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removed here as well, so a view detached without release stops passing host pause and
        // resume to the copy.
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    fun setOnInternalClose(callback: () -> Unit) {
        this.internalCloseCallback = callback
    }

    fun attachLivePusher(livePusherContext: LivePusherContext) {
        this.livePusherContext = livePusherContext
        // If the pusher or the new core is null, nothing is shown, but livePusherContext stays
        // set, so close still works.
        livePusherContext.pusher?.also { pusher ->
            LivePusherManager.instantiatePusher(host)?.let { livePusherCore ->
                val livePusherParams = gSon.fromJson(gSon.toJson(pusher.livePusherParams), LivePusherParams::class.java)
                val showNativeViewParams = gSon.fromJson(gSon.toJson(pusher.showNativeViewParams), ShowNativeViewParams::class.java)
                showNativeViewParams.pipMode = true
                val view = livePusherCore.onCreateLivePusher(context,
                    livePusherParams,
                    showNativeViewParams,
                    PipPusherCallback())
                // The copy keeps the original pageCore, so the copy and the page pusher point to
                // the same page.
                pipLivePusherContext = LivePusherContext(host, livePusherCore, view, livePusherContext.pageCore)
                pipLivePusherContainer.addView(view)
                pipLivePusherContext?.resume()
                host.lifecycleRegistry.addObserver(lifecycleObserver)
            }
        }
    }

    fun close() {
        // Release runs before the callback and the PlayerWindowManager updates, so the copy is
        // already stopped and detached when they run.
        livePusherContext?.also { context ->
            release()
            internalCloseCallback?.invoke()
            PlayerWindowManager.liveComponentNotifyEnterOrLeave(context.host, context.nativeViewId, false)
            PlayerWindowManager.livePusherInPipMode = null
        }
    }

    /**
     * Events of the small-window pusher: the page's own pusher reports to the page, so these are
     * only logged; an error ends the small window.
     */
    private inner class PipPusherCallback : ILivePusher.Callback {
        override fun onBgmComplete() = FLog.d(TAG, "bgm complete")
        override fun onBgmProgress(params: Map<String, Any>) = Unit
        override fun onBgmStart() = FLog.d(TAG, "bgm start")
        override fun onStateChange(params: Map<String, Any>) = FLog.d(TAG, "state $params")
        override fun onError(params: Map<String, Any>) {
            FLog.e(TAG, "error $params")
            // Posting runs close later on the view's queue, not inside the pusher's own callback
            // that is tearing it down.
            post { close() }
        }
        override fun onNetStatus(params: Map<String, Any>) = Unit
        override fun onAudioVolumeNotify(params: Map<String, Any>) = Unit
    }

    companion object {
        private const val TAG = "PipLivePusherView"
    }

}
