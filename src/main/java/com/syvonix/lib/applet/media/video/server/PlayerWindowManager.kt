/*
 * Coordinates picture-in-picture (PiP) and fullscreen state for video, live-player and live-pusher
 * components inside one activity. Each start method asks the shared PlayerWindow, which is found
 * or created in the activity's content view, whether that kind is already in PiP. If not, it
 * measures the component's view relative to the content view, sends an enter event over the
 * service JS bridge, hands the rectangle to the window and records the context in a volatile
 * field. Stop and close methods reverse these steps and clear the field. Fullscreen entry saves
 * the prior window state in pendingFullscreenInfo, which stopFullscreenMode consumes to rebind the
 * inline player and notify registered callbacks.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.view.WindowManager.LayoutParams
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.OrientationUtils
import com.syvonix.lib.applet.media.video.PlayerWindow
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.livecontainer.livepusher.LivePlayerContext
import com.syvonix.lib.applet.media.video.livepusher.LivePusherContext
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.modules.ext.getRelativePositionTo
import com.syvonix.lib.applet.modules.ext.forEachCopy
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject
import java.util.LinkedList

object PlayerWindowManager {

    private const val TAG = "PlayerWindowManager"

    /**
     * The video context shown in the PiP window, or null. It is set by startVideoPipMode and
     * cleared by the stop and close methods. Volatile makes the latest reference visible to other
     * threads.
     */
    @Volatile
    var videoPlayerInPipMode: PlayerContext? = null

    /**
     * Same role as videoPlayerInPipMode, for the live player here and for the live pusher below.
     */
    @Volatile
    var livePlayerInPipMode: LivePlayerContext? = null

    @Volatile
    var livePusherInPipMode: LivePusherContext? = null

    /**
     * Sends liveComponentPictureInPictureStatus with type enter or leave and the native view id.
     * The live player and pusher share this event and differ only in the id they send.
     */
    fun liveComponentNotifyEnterOrLeave(host: Host, nativeViewId: String?, isStart: Boolean) {
        val payload = JSONObject()
        payload.put("type", if (isStart) "enter" else "leave")
        payload.put("nativeViewId", nativeViewId)
        host.sendToServiceJSBridge("liveComponentPictureInPictureStatus", payload.toString(), 0, null)
    }

    /**
     * The event name carries the player id and the event itself, so each player has its own
     * channel. For example, player id v1 entering gives pictureInPictureStatus_v1_enter. The
     * payload holds only the type.
     */
    fun videoNotifyEnterOrLeave(host: Host, pContext: PlayerContext, isEnter: Boolean) {
        val payload = JSONObject()
        val event = if (isEnter) "enter" else "leave"
        payload.put("type", event)
        host.sendToServiceJSBridge("pictureInPictureStatus_${pContext.obtainPlayerId()}_$event", payload.toString(), 0, null)
    }

    /**
     * Listeners told when a player leaves fullscreen. Registration skips duplicates.
     */
    internal val fullscreenStateCallbacks = LinkedList<OnFullscreenStateCallback>()

    /**
     * Snapshot taken when fullscreen starts. It holds which page and player went fullscreen, plus
     * the orientation, system UI visibility flags and display cutout mode in effect just before.
     * pendingFullscreen is true at start and is set false on exit.
     */
    internal data class PendingFullscreenInfo(
        val pageId: Int,
        val playerId: String,
        var pendingFullscreen: Boolean,
        var oldOrientationIfNeedRotate: Int,
        val oldSystemUiVisibility: Int,
        val cutoutMode: Int
    )

    /**
     * Non-null exactly while a fullscreen session is active; isInFullscreenMode() reports only
     * this.
     */
    private var pendingFullscreenInfo: PendingFullscreenInfo? = null
    /**
     * Orientation restored on exit. It is captured only when the same page and player pair is not
     * already fullscreen, so a repeated start does not overwrite it with the fullscreen
     * orientation.
     */
    private var notFullscreenOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    /**
     * Video player containers keyed by pageCoreId, used on fullscreen exit to find the inline
     * player to rebind. A later registration with the same id replaces the earlier one.
     */
    private val vpcMap: SparseArray<VideoPlayerContainer> = SparseArray()

    interface OnFullscreenStateCallback {
        fun onFullscreenStateChanged(
            pageId: Int,
            player: VideoPlayer,
            playerId: String,
            autoFullscreen: Boolean,
            direction: Int
        )
    }

    /**
     * True if any of the three PiP kinds is active. Each check goes through obtainPlayerWindow, so
     * it may create the window as a side effect.
     */
    fun isInPipMode(host: Host): Boolean {
        return isVideoInPipMode(host) || isLivePlayerInPipMode(host) || isLivePusherInPipMode(host)
    }

    fun isVideoInPipMode(host: Host): Boolean {
        val playerWindow = obtainPlayerWindow(host)
        return playerWindow.isVideoInPip()
    }

    fun isLivePlayerInPipMode(host: Host): Boolean {
        val playerWindow = obtainPlayerWindow(host)
        return playerWindow.isLivePlayerInPip()
    }

    fun isLivePusherInPipMode(host: Host): Boolean {
        val playerWindow = obtainPlayerWindow(host)
        return playerWindow.isLivePusherInPip()
    }

    /**
     * Returns early if a video is already in PiP, the context is unknown, the OrientationUtils
     * check fails or the player has no view. The PiP starts at the video's current bounds in
     * content-view coordinates: a 640x360 view at (0, 200) gives Rect(0, 200, 640, 560). With
     * isPop, keep-PiP is set before the enter event is sent.
     */
    fun startVideoPipMode(host: Host, pageId: Int, playerId: String, isPop: Boolean) {
        val isPipMode = isVideoInPipMode(host)
        if (isPipMode) {
            return
        }
        val playerWindow = obtainPlayerWindow(host)
        val pContext = PlayerServiceManager.getPlayerContext(host.appId, pageId, playerId)
        if (pContext == null || !OrientationUtils.matches(pContext, 3)) {
            return
        }
        val video = pContext.getVideoPlayerView() ?: return
        val point = video.getRelativePositionTo(android.R.id.content)
        val rect = Rect(point.x, point.y, point.x + video.width, point.y + video.height)
        if (isPop) {
            pContext.setKeepPipMode(true)
            pContext.onKeepPipMode()
        }
        videoNotifyEnterOrLeave(host, pContext, true)
        playerWindow.startVideoPip(pContext, rect)
        // The context flag and the manager's field are both set; stopVideoPipMode requires the
        // flag before it acts.
        pContext.setInPipMode(true)
        videoPlayerInPipMode = pContext
    }

    /**
     * Same flow as the video case, but shouldPause only sets keep-PiP, the context's PiP flag is
     * not set here, and the enter event uses liveComponentNotifyEnterOrLeave.
     */
    fun startLivePlayerPipMode(livePlayerContext: LivePlayerContext, shouldPause: Boolean) {
        val host = livePlayerContext.host
        val isPipMode = isLivePlayerInPipMode(host)
        if (isPipMode) {
            return
        }
        val playerWindow = obtainPlayerWindow(host)
        val video = livePlayerContext.playerView ?: return
        val point = video.getRelativePositionTo(android.R.id.content)
        val rect = Rect(point.x, point.y, point.x + video.width, point.y + video.height)
        if (shouldPause) {
            livePlayerContext.setKeepPipMode(true)
        }
        liveComponentNotifyEnterOrLeave(
            livePlayerContext.host,
            livePlayerContext.nativeViewId,
            true
        )
        playerWindow.startLivePlayerPip(livePlayerContext, rect)
        livePlayerInPipMode = livePlayerContext
    }

    /**
     * Mirrors startLivePlayerPipMode, using the pusher view and the pusher's PiP slot in the
     * window.
     */
    fun startLivePusherPipMode(livePusherContext: LivePusherContext, shouldPause: Boolean) {
        val host = livePusherContext.host
        val isPipMode = isLivePusherInPipMode(host)
        if (isPipMode) {
            return
        }
        val playerWindow = obtainPlayerWindow(host)
        val video = livePusherContext.pusherView ?: return
        val point = video.getRelativePositionTo(android.R.id.content)
        val rect = Rect(point.x, point.y, point.x + video.width, point.y + video.height)
        if (shouldPause) {
            livePusherContext.setKeepPipMode(true)
        }
        liveComponentNotifyEnterOrLeave(host, livePusherContext.nativeViewId, true)
        playerWindow.startLivePusherPip(livePusherContext, rect)
        livePusherInPipMode = livePusherContext
    }

    /**
     * Acts only if the recorded context still reports being in PiP. If no first frame has been
     * rendered, a PlayerSurfaceListener is attached to the player's view. Keep-PiP is reset and
     * the field is cleared last.
     */
    fun stopVideoPipMode(host: Host) {
        val pContext = videoPlayerInPipMode ?: return
        if (!pContext.isInPipMode()) {
            return
        }
        val playerWindow = obtainPlayerWindow(host)
        playerWindow.stopVideoPip()
        videoNotifyEnterOrLeave(host, pContext, false)
        if (!pContext.isFirstFrameRendered()) {
            pContext.getVideoPlayerView()?.addListener(PlayerSurfaceListener(pContext))
        }
        pContext.setKeepPipMode(false)
        videoPlayerInPipMode = null
    }

    /**
     * The guard and the leave event use the recorded live player, not the argument. The optional
     * livePlayerContext only receives exitPipMode after the window and JS side are updated.
     */
    fun stopLivePlayerPipMode(
        host: Host,
        livePlayerContext: LivePlayerContext? = null
    ) {
        val pContext = livePlayerInPipMode ?: return
        if (!pContext.isInPipMode()) {
            return
        }
        val playerWindow = obtainPlayerWindow(host)
        playerWindow.stopLivePlayerPip()
        liveComponentNotifyEnterOrLeave(host, pContext.nativeViewId, false)
        livePlayerContext?.exitPipMode()
        livePlayerInPipMode = null
    }

    /**
     * With immediate false, a StopLivePusherPipLater is posted 500 ms later on the main handler
     * and nothing else happens now. With immediate true, the window's pusher PiP is stopped, leave
     * is sent for the recorded pusher, the argument exits PiP, and StopLivePusherPipAgain is
     * scheduled 800 ms later before the field is cleared.
     */
    fun stopLivePusherPipMode(
        host: Host,
        livePusherContext: LivePusherContext,
        immediate: Boolean
    ) {
        if (!immediate) {
            MainHandler.getHandler().postDelayed(
                StopLivePusherPipLater(livePusherContext),
                500L
            )
            return
        }
        val pContext = livePusherInPipMode ?: return
        if (!pContext.isInPipMode()) {
            return
        }
        val playerWindow = obtainPlayerWindow(host)
        playerWindow.stopLivePusherPip()
        liveComponentNotifyEnterOrLeave(
            pContext.host,
            pContext.nativeViewId,
            false
        )
        livePusherContext.onExitPipMode()
        MainHandler.getHandler().postDelayed(
            StopLivePusherPipAgain(host, livePusherContext),
            800L
        )
        livePusherInPipMode = null
    }

    /**
     * Looks up the shared window by its fixed id in the content view, or adds a new one that fills
     * it. Repeated calls return the same instance while it stays attached. Because it may add a
     * view, it belongs on the UI thread.
     */
    fun obtainPlayerWindow(host: Host): PlayerWindow {
        val contentView = host.activity.findViewById<FrameLayout>(android.R.id.content)
        var playerWindow = contentView.findViewById<PlayerWindow>(R.id.fin_applet_player_window)
        if (playerWindow == null) {
            playerWindow = PlayerWindow(host)
            playerWindow.id = R.id.fin_applet_player_window
            contentView.addView(playerWindow, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        return playerWindow
    }

    fun registerVideoPlayerContainer(vpc: VideoPlayerContainer) {
        this.vpcMap.put(vpc.pageCoreId, vpc)
    }

    fun unregisterVideoPlayerContainer(vpc: VideoPlayerContainer) {
        this.vpcMap.remove(vpc.pageCoreId)
    }

    /**
     * Records the pre-fullscreen state, then asks PlayerServiceManager for the player context with
     * an EnterFullscreenCallback that carries the direction (default -1). A start for another
     * player replaces pendingFullscreenInfo.
     */
    fun startFullscreenMode(host: Host, pageId: Int, playerId: String, direction: Int = -1) {
        val activity = host.activity
        if (!isInFullscreenMode(pageId, playerId)) {
            notFullscreenOrientation = activity.requestedOrientation
        }
        val orientation = activity.requestedOrientation
        val decorView = activity.window.decorView
        val oldSystemUiVisibility = decorView.systemUiVisibility
        // layoutInDisplayCutoutMode exists only from Android P (API 28); older versions record the
        // default mode.
        val cutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.attributes.layoutInDisplayCutoutMode
        } else {
            LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        pendingFullscreenInfo = PendingFullscreenInfo(
            pageId, playerId, true, orientation, oldSystemUiVisibility, cutoutMode
        )
        PlayerServiceManager.obtainPlayerContext(
            host.appId,
            pageId,
            playerId,
            EnterFullscreenCallback(host, direction, activity, pageId, playerId)
        )
    }

    fun isInFullscreenMode(): Boolean {
        return this.pendingFullscreenInfo != null
    }

    /**
     * True only when a session is active and both its page id and its player id match.
     */
    fun isInFullscreenMode(pageId: Int, playerId: String): Boolean {
        if (!isInFullscreenMode()) {
            return false
        }
        val info = pendingFullscreenInfo
        if (info == null || info.pageId != pageId) {
            return false
        }
        if (pendingFullscreenInfo?.playerId != playerId) {
            return false
        }
        return true
    }

    /**
     * No-op unless a session is active. The session is cleared first, so isInFullscreenMode() is
     * already false for everything called below.
     */
    fun stopFullscreenMode(host: Host) {
        val activity = host.activity
        val pending = this.pendingFullscreenInfo
        if (pending != null) {
            this.pendingFullscreenInfo = null
            pending.pendingFullscreen = false
            // The context is looked up through the player the PiP window currently holds, not
            // through the saved ids.
            val currentPlayer = obtainPlayerWindow(host).obtainVideoPlayer()
            activity.requestedOrientation = this.notFullscreenOrientation
            val pContext = PlayerServiceManager.getPlayerContext(
                host.appId,
                currentPlayer.pageId,
                currentPlayer.playerId
            )
            // If no registered container holds the saved player, the method returns after only the
            // orientation has been restored, skipping rebinding, the page update and the
            // callbacks.
            val targetPlayer = vpcMap.get(pending.pageId)?.findVideoPlayer(pending.playerId) ?: return
            pContext?.bindVideoPlayer(targetPlayer)
            pContext?.setFullscreen(false)
            val hostView = host.pageStack?.currentPage
            if (hostView != null) {
                // Exiting the page's fullscreen is posted to the current page's view rather than
                // run inline.
                hostView.post(PageExitFullscreenRunnable(hostView))
            }
            // NotifyFullscreenExited, built from the saved session and the rebound player, is
            // passed to forEachCopy over the callbacks.
            fullscreenStateCallbacks.forEachCopy(NotifyFullscreenExited(pending, targetPlayer))
            // The PiP window is told the screen changed, since the orientation was just restored.
            pipViewScreenChange(host)
            pContext?.refreshVideoPlayer()
        }
    }

    /**
     * Acts only while a video is in PiP; live PiP alone does not trigger onScreenChanged.
     */
    fun pipViewScreenChange(host: Host) {
        val pipPlayer = videoPlayerInPipMode ?: return
        val pipView = obtainPlayerWindow(host)
        pipView.onScreenChanged()
    }

    fun registerOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (this.fullscreenStateCallbacks.contains(callback)) {
            return
        }
        this.fullscreenStateCallbacks.add(callback)
    }

    fun unregisterOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (!this.fullscreenStateCallbacks.contains(callback)) {
            return
        }
        this.fullscreenStateCallbacks.remove(callback)
    }

    /**
     * Only switchTab is handled. Each active PiP context is told to keep PiP, and the video
     * context also gets onKeepPipMode; other types are ignored.
     */
    fun keepPipMode(type: String) {
        when(type) {
            "switchTab" -> {
                videoPlayerInPipMode?.setKeepPipMode(true)
                videoPlayerInPipMode?.onKeepPipMode()
                livePlayerInPipMode?.setKeepPipMode(true)
                livePusherInPipMode?.setKeepPipMode(true)
            }
            else -> Unit
        }
    }

    /**
     * Exposes the shared window, creating it if it is absent.
     */
    fun takeControl(host: Host) = this.obtainPlayerWindow(host)

    /**
     * Closes each kind in turn. Each close clears its field even when nothing was in PiP.
     */
    fun closeAllPipMode(host: Host) {
        closeVideoPipMode(host)
        closeLivePlayerPipMode(host)
        closeLivePusherPipMode(host)
    }

    /**
     * Unlike stopVideoPipMode, this sends no leave event and leaves the context's flags untouched.
     * It only closes the window's video PiP and drops the reference.
     */
    fun closeVideoPipMode(host: Host) {
        if (videoPlayerInPipMode != null) {
            obtainPlayerWindow(host).closeVideoPip()
        }
        videoPlayerInPipMode = null
    }
    fun closeLivePlayerPipMode(host: Host) {
        if (livePlayerInPipMode != null) {
            obtainPlayerWindow(host).closeLivePlayerPip()
        }
        livePlayerInPipMode = null
    }
    fun closeLivePusherPipMode(host: Host) {
        if (livePusherInPipMode != null) {
            obtainPlayerWindow(host).closeLivePusherPip()
        }
        livePusherInPipMode = null
    }
}
