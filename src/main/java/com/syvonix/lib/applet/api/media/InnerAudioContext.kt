/*
 * Wraps one MediaPlayer whose life runs from open to release. Construction, or an update with a
 * new source, builds a fresh player and prepares it asynchronously. The prepared listener then
 * applies the settings, seeks to startTime and plays if playWhenPrepared is set. Calls that arrive
 * before preparation are only recorded, play in playWhenPrepared and seek in startTime, and take
 * effect in that listener. While playing, one main-thread Handler runs a 250 ms time-update loop
 * and, for clips, a one-shot duration limit; stopTimers cancels both on pause, end, error and
 * release.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * One audio of the applet on a MediaPlayer: an InnerAudioContext of the JS API (when [api] is
 * set), or a voice clip of playVoice (then [extra] is the longest play time in seconds and
 * [playbackListener] hears the end). Its state goes to the service JS as the event "onInnerAudio"
 * {innerAudioContextId, method: onCanplay/onPlay/onPause/onStop/onEnded/onTimeUpdate/onError/
 * onSeeking/onSeeked/onWaiting, data}. Audio focus follows setInnerAudioOption (speakerOn,
 * mixWithOther) read from the api.
 */
internal class InnerAudioContext(
    private val api: InnerAudioApi?,
    private val activity: Activity,
    private val host: Host,
    val id: String,
    private var src: String,
    private var startTime: Double,
    private val obeyMuteSwitch: Boolean,
    private var autoplay: Boolean,
    private var loop: Boolean,
    private var volume: Float,
    private var playbackRate: Float,
    private var extra: Long?,
    private val playbackListener: PlaybackListener?
) {

    interface PlaybackListener {
        fun onFinished()
    }

    /**
     * Bound to the main looper, so both runnables run on the main thread whatever thread scheduled
     * them.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Null before the first open and after stop or destroy; update treats null as a reason to open
     * the source again.
     */
    private var player: MediaPlayer? = null

    /**
     * True only between the prepared callback and a release or an error, and it gates every call
     * that needs a ready player.
     */
    private var prepared = false

    /**
     * Keeps a play request made before preparation; pause and stop clear it.
     */
    private var playWhenPrepared = false

    /**
     * Reposts itself every 250 ms while the player plays; once it pauses or ends, the next run
     * sends nothing and the loop stops. Milliseconds become seconds, so 1500 gives 1.5.
     */
    private val timeUpdate = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (prepared && p.isPlaying) {
                sendEvent("onTimeUpdate", JSONObject().put("currentTime", p.currentPosition / 1000.0).put("duration", p.duration / 1000.0))
                handler.postDelayed(this, 250)
            }
        }
    }

    /**
     * When the extra limit runs out, the player is stopped and released, then the listener hears
     * the end, the same as a natural finish.
     */
    private val durationLimit = Runnable {
        stop()
        playbackListener?.onFinished()
    }

    /**
     * Without a source no player is created; a later update that carries a src opens one.
     */
    init {
        playWhenPrepared = autoplay
        if (src.isNotEmpty()) {
            open()
        }
    }

    private fun open() {
        // Releasing first drops the old player and its timers, so each open starts from a fresh,
        // unprepared player.
        release()
        val p = MediaPlayer()
        player = p
        prepared = false
        // A null api, as for a voice clip, counts as speaker on; speakerOn false routes the sound
        // as voice communication.
        val speakerOn = api?.getSpeakerOn() ?: true
        if (Build.VERSION.SDK_INT >= 21) {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(if (speakerOn) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
        }
        p.setOnPreparedListener {
            prepared = true
            applySettings()
            // startTime is in seconds, so 2.5 becomes seekTo(2500).
            if (startTime > 0) it.seekTo((startTime * 1000).toInt())
            sendEvent("onCanplay")
            if (playWhenPrepared) play()
        }
        p.setOnCompletionListener {
            // With loop set, the player restarts itself through isLooping, so no end event or
            // listener call is made.
            if (!loop) {
                stopTimers()
                abandonFocus()
                sendEvent("onEnded")
                playbackListener?.onFinished()
            }
        }
        p.setOnErrorListener { _, what, extraCode ->
            FLog.e(TAG, "play $src error what=$what extra=$extraCode")
            // After an error, prepared is false, so play and seek only record their requests until
            // a new open.
            prepared = false
            stopTimers()
            sendEvent("onError", JSONObject().put("errCode", what).put("errMsg", "play error $what/$extraCode"))
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            true
        }
        p.setOnSeekCompleteListener { if (notifySeeked) sendEvent("onSeeked") }
        p.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) sendEvent("onWaiting")
            false
        }
        try {
            p.setDataSource(src)
            p.prepareAsync()
        } catch (e: Exception) {
            FLog.e(TAG, "open $src failed", e)
            sendEvent("onError", JSONObject().put("errCode", -1).put("errMsg", e.message))
        }
    }

    private fun applySettings() {
        val p = player ?: return
        // Values set before preparation stay in the fields, and the prepared listener applies
        // them.
        if (!prepared) return
        p.isLooping = loop
        p.setVolume(volume, volume)
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                val playing = p.isPlaying
                // Setting playback params with a nonzero speed can start a paused player, so the
                // earlier paused state is restored.
                p.playbackParams = p.playbackParams.setSpeed(playbackRate)
                if (!playing) p.pause()
            } catch (e: Exception) {
                FLog.w(TAG, "playbackRate $playbackRate: ${e.message}")
            }
        }
    }

    private fun play() {
        val p = player ?: return
        if (!prepared) {
            playWhenPrepared = true
            return
        }
        // Focus is requested before start, so other audio is asked to yield before this sound
        // begins.
        requestFocus()
        p.start()
        applySettings()
        sendEvent("onPlay")
        handler.removeCallbacks(timeUpdate)
        handler.post(timeUpdate)
        // The delay is the limit minus the time already played: extra 60 at position 15000 ms
        // gives 45000 ms, and it never drops below zero.
        extra?.takeIf { it > 0 }?.let {
            handler.removeCallbacks(durationLimit)
            handler.postDelayed(durationLimit, (it * 1000 - p.currentPosition).coerceAtLeast(0))
        }
    }

    fun update(
        src: String,
        isPlayMethod: Boolean,
        autoplay: Boolean,
        startTime: Double,
        loop: Boolean,
        volume: Float,
        rate: Float,
        extra: Long?
    ) {
        this.autoplay = autoplay
        this.loop = loop
        this.volume = volume
        this.playbackRate = rate
        this.extra = extra
        // A new source, or a stopped one, is opened again.
        val target = src.ifEmpty { this.src }
        if (target.isNotEmpty() && (target != this.src || player == null)) {
            this.src = target
            this.startTime = startTime
            // On reopen, the play method or autoplay makes the prepared listener start playback.
            playWhenPrepared = isPlayMethod || autoplay
            open()
            return
        }
        // Same source with a live player: new settings apply at once, and play runs only for the
        // play method.
        applySettings()
        if (isPlayMethod) {
            play()
        }
    }

    fun pause(notify: Boolean) {
        // Cleared before the null check, so a pending play-on-prepare is cancelled even without a
        // player.
        playWhenPrepared = false
        val p = player ?: return
        if (prepared && p.isPlaying) {
            p.pause()
        }
        stopTimers()
        if (notify) sendEvent("onPause")
    }

    /**
     * Stops and releases the player; the next play opens the source again from its start.
     */
    fun stop() {
        playWhenPrepared = false
        // Already stopped: nothing is sent, so a repeated stop emits onStop only once.
        if (player == null) return
        release()
        abandonFocus()
        sendEvent("onStop")
    }

    /**
     * Read by the seek-complete listener; it keeps the last seek's choice, so a completed seek
     * reports onSeeked only if that seek asked for it.
     */
    private var notifySeeked = false

    /**
     * [position] in seconds; [notifySeeking] / [notifySeeked] send onSeeking before and onSeeked
     * after the seek.
     */
    fun seek(notifySeeking: Boolean, position: Double, notifySeeked: Boolean) {
        val p = player ?: return
        // Before preparation the position becomes startTime, which the prepared listener applies.
        if (!prepared) {
            startTime = position
            return
        }
        this.notifySeeked = notifySeeked
        if (notifySeeking) sendEvent("onSeeking")
        p.seekTo((position * 1000).toInt())
    }

    fun destroy() {
        release()
        abandonFocus()
    }

    /**
     * Timers are cancelled first, so no runnable touches a released player.
     */
    private fun release() {
        stopTimers()
        player?.release()
        player = null
        prepared = false
    }

    private fun stopTimers() {
        handler.removeCallbacks(timeUpdate)
        handler.removeCallbacks(durationLimit)
    }

    private fun requestFocus() {
        // Focus is taken only when an api exists and reports mixWithOther false; with a null api
        // or true, playback mixes without focus.
        if (api?.getMixWithOther() != false) return
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(AudioFocusLogger, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun abandonFocus() {
        @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(AudioFocusLogger)
    }

    private fun sendEvent(method: String, data: JSONObject? = null) {
        // Voice clips have no api, so they emit no events.
        if (api == null) return
        val payload = JSONObject().put("innerAudioContextId", id).put("method", method)
        if (data != null) payload.put("data", data)
        host.sendToServiceJSBridge("onInnerAudio", payload.toString(), 0, null)
    }

    companion object {
        private const val TAG = "InnerAudioContext"
    }
}
