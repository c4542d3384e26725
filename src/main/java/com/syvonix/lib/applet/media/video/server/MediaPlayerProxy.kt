/*
 * Bridges the binder IPlayer interface to one engine from the shared factory. Incoming calls are
 * forwarded to the engine, and engine callbacks return here as its listener. Each step also writes
 * the numeric state. Start, pause, stop and completion pass through setState so the manager's
 * notification follows the player, while release hides the notification and removes the proxy from
 * the manager. prepare must run before start or seeking can act on a source.
 */
package com.syvonix.lib.applet.media.video.server

import android.view.Surface
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.PlayerCallback
import com.syvonix.lib.applet.media.video.PlayerConfig
import com.syvonix.lib.applet.media.video.server.android.FinAndroidMediaPlayerFactory
import com.syvonix.lib.applet.modules.log.FLog

/**
 * One player of the service: drives a media engine and keeps the state the notification shows
 * (-1 error, 0 idle, 1 initialized, 2 preparing, 3 prepared, 4 started, 5 paused, 6 completed,
 * 7 stopped).
 */
class MediaPlayerProxy(
    private val pageId: Int,
    private val playerId: String,
    private val manager: AppPlayerManager
) : IPlayer.Stub(), AbsFinMediaPlayer.PlayerListener {

    /**
     * Each proxy gets its own engine from the one factory shared by all proxies.
     */
    private val player: AbsFinMediaPlayer = factory.createPlayer().also { it.playerListener = this }

    /**
     * Volatile so a state written by an engine callback is seen by a binder thread that calls
     * getState.
     */
    @Volatile
    private var state = 0
    private var config: PlayerConfig? = null
    private var title: String? = null
    private var callback: PlayerCallback? = null

    override fun getPageId(): Int = pageId

    override fun getPlayerId(): String = playerId

    override fun getState(): Int = state

    override fun setup(config: PlayerConfig?) {
        this.config = config
    }

    override fun prepare(src: String?, title: String?, callback: PlayerCallback?) {
        this.title = title
        this.callback = callback
        // Resetting first lets an engine that already played a source accept a new one.
        player.reset()
        player.setDataSource(manager.getContext(), src, null)
        state = 1
        player.prepareAsync()
        // If the engine already reported onPrepared (3) or onError (-1) inside prepareAsync, that
        // result is kept. Only a player still at 1 moves on to 2, preparing.
        if (state == 1) {
            state = 2
        }
    }

    override fun start() {
        player.start()
        setState(4)
    }

    override fun pause() {
        player.pause()
        setState(5)
    }

    override fun restart() {
        // Going through start means a restart also takes the notification when none is showing.
        player.seekTo(0)
        start()
    }

    override fun release() {
        player.release()
        // Set directly rather than through setState, so the notification is hidden below instead
        // of updated.
        state = 0
        manager.hideNotify(this)
        manager.removeIPlayer(this)
    }

    override fun setSurface(surface: Surface?) {
        player.setSurface(surface)
    }

    override fun seekTo(msec: Int) {
        player.seekTo(msec.toLong())
    }

    override fun getCurrentPosition(): Int = player.getCurrentPosition()

    override fun getDuration(): Int = player.getDuration()

    override fun setSpeed(speed: Float) {
        player.setSpeed(speed)
    }

    override fun getVideoWidth(): Int = player.getVideoWidth()

    override fun getVideoHeight(): Int = player.getVideoHeight()

    override fun stop() {
        player.stop()
        setState(7)
    }

    /** A started player takes the notification; any other change updates the one it shows. */
    private fun setState(newState: Int) {
        state = newState
        // Only a start reaches showNotify, and only when this player is not already shown. It uses
        // the title from the latest prepare. A pause (5) or a second start both end in
        // updateNotify.
        if (newState == 4 && !manager.isPlayerShowing(this)) {
            manager.showNotify(this, title, null)
        } else {
            manager.updateNotify(this)
        }
    }

    override fun onBufferingUpdate(player: AbsFinMediaPlayer, percent: Int) {
    }

    override fun onCompletion(player: AbsFinMediaPlayer) {
        setState(6)
    }

    override fun onError(player: AbsFinMediaPlayer, what: Int, extra: Int, message: String?) {
        FLog.e(TAG, "onError $what $extra $message")
        // Written directly, so an error only updates a notification that exists and never shows a
        // new one.
        state = -1
        manager.updateNotify(this)
    }

    override fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int) {
    }

    override fun onPrepared(player: AbsFinMediaPlayer) {
        // The notification is left as it is. The callback is the one from the latest prepare;
        // PlayerContext uses it to run a waiting seek or start.
        state = 3
        callback?.onPrepared()
    }

    override fun onSeekComplete(player: AbsFinMediaPlayer) {
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
    }

    companion object {
        private const val TAG = "MediaPlayerProxy"
        private val factory: AbsFinMediaPlayerFactory<*> = FinAndroidMediaPlayerFactory()
    }
}
