/*
 * Wraps Android's MediaPlayer behind the AbsFinMediaPlayer API. The instance registers itself for
 * all seven MediaPlayer events and forwards each one to playerListener. The flags isStarted,
 * isPaused, isStopped and isReset make start, pause, stop and reset ignore a repeated call. Each
 * of these methods sets its own flag and clears the other three, so a second identical call
 * returns without touching MediaPlayer. Most failures are caught and reported through
 * playerListener.onError instead of being thrown.
 */
package com.syvonix.lib.applet.media.video.server.android

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnInfoListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener
import android.media.MediaPlayer.OnVideoSizeChangedListener
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer

class FinAndroidMediaPlayer : AbsFinMediaPlayer(), OnErrorListener, OnCompletionListener, OnInfoListener, OnBufferingUpdateListener, OnPreparedListener, OnVideoSizeChangedListener, OnSeekCompleteListener {

    companion object {
        private const val TAG = "FinAndroidMediaPlayer";
    }

    /**
     * One MediaPlayer per wrapper. After release() it can no longer be used, so a new wrapper is
     * needed for more playback.
     */
    private val mediaPlayer = MediaPlayer()

    /**
     * Last percentage reported by onBufferingUpdate. It stays 0 until the first update arrives.
     */
    private var bufferedPercent = 0

    private var isStarted = false;

    private var isPaused = false;

    private var isStopped = false;

    /**
     * Set to true before prepare or prepareAsync. It is cleared when prepare returns or when
     * onPrepared fires.
     */
    private var isPreparing = false;

    private var isReset = false;

    /**
     * Listeners are registered at construction, so events reach playerListener from the first data
     * source onward.
     */
    init {
        setOptions()
        setListeners(this)
    }

    /**
     * Returns true as soon as any track is a video track. An audio-only stream gives false, and so
     * does any exception while reading track info.
     */
    private fun isVideo(): Boolean {
        return try {
            for (trackInfo in mediaPlayer.trackInfo) {
                if (trackInfo!!.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun getBufferedPercentage(): Int {
        return bufferedPercent;
    }

    override fun getCurrentPosition(): Int {
        return mediaPlayer.currentPosition;
    }

    override fun getDuration(): Int {
        return mediaPlayer.duration;
    }

    /**
     * Gives 0 when MediaPlayer is in a state where it throws IllegalStateException. getVideoWidth
     * below does the same.
     */
    override fun getVideoHeight(): Int {
        return try {
            mediaPlayer.videoHeight
        } catch (e: IllegalStateException) {
            e.printStackTrace();
            0
        }

    }

    override fun getVideoWidth(): Int {
        return try {
            mediaPlayer.videoWidth
        } catch (e: IllegalStateException) {
            e.printStackTrace();
            0
        }

    }

    /**
     * Defaults to 1. Below API 23, on an exception, or when the params report speed 0, the result
     * is 1.
     */
    override fun getSpeed(): Float {
        var speed = 1f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val v = mediaPlayer.playbackParams.speed
                if (v != 0f) {
                    speed = v
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return speed
    }

    /**
     * This engine reports no network speed, so the value is always 0.
     */
    override fun getTcpSpeed(): Long {
        return 0;
    }

    override fun getTag(): String {
        return "MediaPlayer"
    }


    override fun isLooping(): Boolean {
        return mediaPlayer.isLooping;
    }

    /**
     * Any exception from MediaPlayer gives false.
     */
    override fun isPlaying(): Boolean {
        var r = false
        try {
            r = mediaPlayer.isPlaying
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return r
    }

    /**
     * The percent is cached first so getBufferedPercentage matches what the listener just
     * received.
     */
    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
        bufferedPercent = percent
        playerListener?.onBufferingUpdate(this, percent)
    }

    /**
     * Clearing isStarted lets a later start() get past its guard and replay the media.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        isStarted = false
        playerListener?.onCompletion(this)
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.e(TAG, "onError(what=$what, extra=$extra)")
        playerListener?.onError(this, what, extra)
        return true
    }

    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        playerListener?.onInfo(this, what, extra)
        return true
    }

    override fun onPrepared(mp: MediaPlayer?) {
        isPreparing = false
        playerListener?.onPrepared(this)
        // An audio-only source never renders a frame. Rendering-start is sent here so listeners
        // still get that signal after onPrepared.
        if (!isVideo()) {
            playerListener?.onInfo(this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        }
    }

    override fun onSeekComplete(mp: MediaPlayer?) {
        playerListener?.onSeekComplete(this)
    }

    /**
     * The width and height arguments are ignored and the sizes are read again from mp. A size with
     * a zero in it, such as 0x0, is not reported.
     */
    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        val videoWidth = mp.videoWidth
        val videoHeight = mp.videoHeight
        if (videoWidth != 0 && videoHeight != 0) {
            playerListener?.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    /**
     * The flags change before the call. If MediaPlayer throws, they still show paused while
     * onError reports the failure.
     */
    override fun pause() {
        if (isPaused) {
            return
        }
        isStarted = false;
        isPaused = true;
        isStopped = false;
        isReset = false;

        try {
            mediaPlayer.pause();
        } catch (e: Exception) {
            playerListener?.onError(
                this,
                message = e.localizedMessage
            )
        }
    }

    /**
     * Blocks until the source is ready. Any exception goes to onError.
     */
    override fun prepare() {
        try {
            isPreparing = true
            mediaPlayer.prepare()
            isPreparing = false;
        } catch (e: Exception) {
            playerListener?.onError(
                this,
                message = e.localizedMessage
            )
        }
    }

    /**
     * Returns at once. Completion arrives later through onPrepared, which clears isPreparing.
     */
    override fun prepareAsync() {
        try {
            isPreparing = true
            mediaPlayer.prepareAsync();
        } catch (e: Exception) {
            e.printStackTrace();
            playerListener?.onError(
                this,
                message = e.localizedMessage
            )
        }
    }

    /**
     * Listeners are removed first, so no event reaches this wrapper during stop and release. A
     * failing stop, for example on a player that was never prepared, is ignored so release still
     * runs.
     */
    override fun release() {
        setListeners(null);
        try {
            mediaPlayer.stop();
        } catch (e: java.lang.Exception) {
            e.printStackTrace();
        }

        mediaPlayer.release()
    }

    /**
     * The guard holds until start, pause or stop clears isReset. For example, reset() followed by
     * reset() touches MediaPlayer once.
     */
    override fun reset() {
        if (isReset) {
            return;
        }
        isStarted = false;
        isPaused = false;
        isStopped = false;
        isReset = true;

        try {
            mediaPlayer.reset();
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    /**
     * On API 26 and up, SEEK_CLOSEST seeks to the nearest frame. Older APIs take Int milliseconds,
     * so time is narrowed with toInt().
     */
    override fun seekTo(time: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(time, MediaPlayer.SEEK_CLOSEST)
            } else {
                mediaPlayer.seekTo(time.toInt())
            }
        } catch (e: Exception) {
            playerListener?.onError(
                this,
                message = e.localizedMessage
            )
        }
    }

    /**
     * The offset and length let the player read only part of the asset's file. A null descriptor
     * is reported as an error.
     */
    override fun setDataSource(fd: AssetFileDescriptor?) {
        if (fd == null) {
            playerListener?.onError(
                this,
                message = "AssetFileDescriptor object is null"
            )
            return;
        }
        try {
            mediaPlayer.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        } catch (e: Exception) {
            e.printStackTrace();
            playerListener?.onError(
                this,
                message = e.localizedMessage
            )
        }
    }

    /**
     * A null path returns with no error report. The headers go with the Uri to MediaPlayer.
     */
    override fun setDataSource(context: Context, path: String?, headers: MutableMap<String, String>?) {
        if (path == null) return;
        try {
            mediaPlayer.setDataSource(context, Uri.parse(path), headers)
        } catch (e: Exception) {
            e.printStackTrace();
            playerListener?.onError(
                this,
                message = e.localizedMessage
            )
        }
    }

    override fun setAudioStreamType(streamType: Int) {
        mediaPlayer.setAudioStreamType(streamType)
    }

    /**
     * Below API 21 the attributes are ignored without any report.
     */
    override fun setAudioAttributes(attributes: AudioAttributes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(attributes)
        }
    }

    override fun setDisplay(holder: SurfaceHolder?) {
        try {
            mediaPlayer.setDisplay(holder)
        } catch (e: Exception) {
            e.printStackTrace();
            playerListener?.onError(
                this,
                message = e.localizedMessage
            )
        }
    }

    /**
     * A null surface is passed on to detach output. A non-null surface that is invalid is logged
     * and ignored, and the current surface stays.
     */
    override fun setSurface(surface: Surface?) {
        if (surface != null && !surface.isValid()) {
            Log.e(TAG, "setSurface - The surface is not valid")
            return;
        }
        try {
            mediaPlayer.setSurface(surface)
        } catch (e: Exception) {
            e.printStackTrace();
            playerListener?.onError(
                this,
                message = e.localizedMessage
            )
        }
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * This engine has no options to apply. It is called from init before listeners are registered.
     */
    override fun setOptions() {
    }

    override fun setLooping(isLooping: Boolean) {
        mediaPlayer.isLooping = isLooping
    }

    /**
     * Only on API 23 and up. The current playback params are copied with the new speed. A failure
     * is reported with what and extra set to -1.
     */
    override fun setSpeed(speed: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mediaPlayer.also { p ->
                    p.playbackParams = p.playbackParams.setSpeed(speed)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace();
                playerListener?.onError(this, -1, -1, e.localizedMessage)
            }
        }
    }

    /**
     * Skipped while already started. onCompletion, pause, stop and reset each clear isStarted.
     */
    override fun start() {
        if (isStarted) {
            return;
        }
        isStarted = true;
        isPaused = false;
        isStopped = false;
        isReset = false;
        try {
            mediaPlayer.start();
        } catch (e: java.lang.Exception) {
            playerListener?.onError(
                this,
                message = e.localizedMessage
            )
        }
    }

    /**
     * A repeated stop returns early until start, pause or reset clears isStopped.
     */
    override fun stop() {
        if (isStopped) {
            return
        }

        isStarted = false;
        isPaused = false;
        isStopped = true;
        isReset = false;
        try {
            mediaPlayer.stop();
        } catch (e: java.lang.Exception) {
            playerListener?.onError(
                this,
                message = e.localizedMessage
            )
        }
    }

    /**
     * Passing null detaches all seven listeners at once, as release() does.
     */
    private fun setListeners(listener: FinAndroidMediaPlayer?) {
        mediaPlayer.setOnBufferingUpdateListener(listener)
        mediaPlayer.setOnCompletionListener(listener)
        mediaPlayer.setOnErrorListener(listener)
        mediaPlayer.setOnInfoListener(listener)
        mediaPlayer.setOnPreparedListener(listener)
        mediaPlayer.setOnSeekCompleteListener(listener)
        mediaPlayer.setOnVideoSizeChangedListener(listener)
    }

}
