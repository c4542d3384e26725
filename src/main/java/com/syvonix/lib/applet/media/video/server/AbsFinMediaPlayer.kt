/*
 * An abstract engine API shaped like android.media.MediaPlayer. Calls for the data source,
 * preparing, playback, seeking and release go in, and engine events come back through the nested
 * listener interface. A factory subclass creates the concrete engine. MediaPlayerProxy creates one
 * engine per player, assigns itself as the listener and turns these callbacks into its numeric
 * state.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.view.Surface
import android.view.SurfaceHolder

/**
 * One media player engine behind the player service; the engine reports what happens to it through
 * [playerListener].
 */
abstract class AbsFinMediaPlayer {

    /**
     * Every callback except onVideoSizeChanged names the engine it came from, so one listener
     * could tell engines apart.
     */
    interface PlayerListener {
        fun onBufferingUpdate(player: AbsFinMediaPlayer, percent: Int)
        fun onCompletion(player: AbsFinMediaPlayer)
        /**
         * The defaults let an engine report a failure with no codes. MediaPlayerProxy logs all
         * three values and sets its state to -1.
         */
        fun onError(player: AbsFinMediaPlayer, what: Int = 0, extra: Int = 0, message: String? = null)
        fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int)
        fun onPrepared(player: AbsFinMediaPlayer)
        fun onSeekComplete(player: AbsFinMediaPlayer)
        fun onVideoSizeChanged(width: Int, height: Int)
    }

    /**
     * MediaPlayerProxy assigns itself here as soon as the factory returns the engine, before any
     * call reaches it.
     */
    var playerListener: PlayerListener? = null

    abstract fun getBufferedPercentage(): Int
    abstract fun getCurrentPosition(): Int
    abstract fun getDuration(): Int
    abstract fun getVideoHeight(): Int
    abstract fun getVideoWidth(): Int
    abstract fun getSpeed(): Float
    abstract fun getTcpSpeed(): Long
    abstract fun getTag(): String
    abstract fun isLooping(): Boolean
    abstract fun isPlaying(): Boolean
    abstract fun pause()
    abstract fun prepare()
    /**
     * MediaPlayerProxy calls this and then relies on onPrepared, not on the return, to learn that
     * the source is ready.
     */
    abstract fun prepareAsync()
    abstract fun release()
    abstract fun reset()
    /**
     * Milliseconds as a Long; MediaPlayerProxy widens the Int it receives over IPlayer.
     */
    abstract fun seekTo(time: Long)
    abstract fun setDataSource(fd: AssetFileDescriptor?)
    abstract fun setDataSource(context: Context, path: String?, headers: MutableMap<String, String>?)
    abstract fun setAudioStreamType(streamType: Int)
    abstract fun setAudioAttributes(attributes: AudioAttributes)
    abstract fun setDisplay(holder: SurfaceHolder?)
    abstract fun setSurface(surface: Surface?)
    abstract fun setVolume(leftVolume: Float, rightVolume: Float)
    abstract fun setOptions()
    abstract fun setLooping(isLooping: Boolean)
    abstract fun setSpeed(speed: Float)
    abstract fun start()
    abstract fun stop()
}
