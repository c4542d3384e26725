/*
 * Records audio and video into a file through an AudioEncoder and a VideoEncoder that share one
 * elapsed timer and write into a common MediaWriter. Calls must go prepare, then start, then stop.
 * prepare must run on a thread with a Looper, whose handler later delivers onPrepared and the stop
 * result. Output goes to a ".tmp" sibling that is renamed to the target only when several checks
 * pass: both tracks report data, the writer stops and releases without error, and at least
 * MIN_DURATION ms have passed; otherwise it is deleted. stop also drops both encoders, so prepare
 * is needed again before the next start.
 */
package com.syvonix.lib.applet.camera.recorder

import android.media.MediaCodecInfo
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.syvonix.lib.applet.media.audio.AudioConfig
import com.syvonix.lib.applet.camera.recorder.audio.AudioEncoder
import com.syvonix.lib.applet.camera.recorder.video.VideoConfig
import com.syvonix.lib.applet.camera.recorder.video.VideoEncoder
import java.io.File

internal class Recorder {
    companion object {
        // recordings shorter than this (in ms) are discarded
        private const val MIN_DURATION = 2000
    }

    // Supplies encoder timestamps in microseconds since the last reset.
    private class ElapsedTimer : TimestampProvider {

        /**
         * Holds -1 until reset, which start calls, so timestamps are measured from the start of
         * recording.
         */
        private var startUs: Long = -1L

        override fun currentTimeUs(): Long {
            return (System.nanoTime() - startUs) / 1000
        }

        fun reset() {
            startUs = System.nanoTime()
        }

    }

    private var handler: Handler? = null
    private var outputFile: File? = null
    private var startTime: Long = 0
    private var timer: ElapsedTimer = ElapsedTimer()
    private var audioEncoder: AudioEncoder? = null
    private var videoEncoder: VideoEncoder? = null
    private var writer: MediaWriter? = null

    fun prepare(
        onAudioConfig: AudioEncoder.ConfigProvider,
        onVideoConfig: VideoEncoder.ConfigProvider,
        onPrepared: (Recorder) -> Unit
    ) {
        // Throws if called on a thread without a Looper.
        handler = Handler(Looper.myLooper()!!)
        audioEncoder = AudioEncoder(timer)
        videoEncoder = VideoEncoder(timer)
        // These flags are shared with both config callbacks. Each flag is set and finished is
        // called before the caller's config is returned, so onPrepared is posted from within the
        // second provideConfig call.
        var audioReady = false
        var videoReady = false
        val finished = {
            if (audioReady && videoReady) {
                handler?.post { onPrepared(this) }
            }
        }
        audioEncoder?.prepare(object : AudioEncoder.ConfigProvider {
            override fun provideConfig(capabilities: MediaCodecInfo.AudioCapabilities): AudioConfig {
                audioReady = true
                finished()
                return onAudioConfig.provideConfig(capabilities)
            }
        })
        videoEncoder?.prepare(object : VideoEncoder.ConfigProvider {
            override fun provideConfig(capabilities: MediaCodecInfo.VideoCapabilities): VideoConfig {
                videoReady = true
                finished()
                return onVideoConfig.provideConfig(capabilities)
            }
        })
    }

    fun start(
        output: File,
        onPreStart: (Surface) -> Unit
    ) {
        // Also fails after stop, which nulls both encoders.
        if (audioEncoder == null || videoEncoder == null) {
            throw IllegalStateException("You must call prepare before call start")
        }
        this.outputFile = output
        // For example, output /x/a.mp4 is written first as /x/a.mp4.tmp.
        val tmpFile = File(output.absolutePath + ".tmp")
        writer = MediaWriter(tmpFile)
        // Reset just before the encoders start, so both tracks share a zero-based clock.
        timer.reset()
        audioEncoder?.start(writer!!)
        videoEncoder?.start(writer!!, onPreStart)
        // Wall-clock start used only for the MIN_DURATION check in stop.
        startTime = System.currentTimeMillis()
    }

    /**
     * The callback receives the target path even when the recording was discarded and no file
     * exists there.
     */
    fun stop(callback: ((File) -> Unit)?) {
        val finished: () -> Unit
        var audioDone = false
        var videoDone = false
        var audioLen = 0L
        var videoLen = 0L
        // Called by each encoder's stop callback. Only after both have finished does it post the
        // writer shutdown to the handler captured in prepare.
        finished = {
            if (audioDone && videoDone) {
                handler?.post {
                    var success = true
                    val tmpFile: File = writer!!.file()
                    try {
                        writer?.stop()
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        success = false
                    } finally {
                        try {
                            writer?.release()
                        } catch (t: Throwable) {
                            t.printStackTrace()
                            success = false
                        }
                        writer = null
                    }
                    // For example, a recording stopped after 1500 ms fails the 2000 ms minimum, so
                    // the temp file is deleted even if the writer closed cleanly.
                    success =
                        success && System.currentTimeMillis() - startTime >= MIN_DURATION && audioLen > 0L && videoLen > 0L
                    if (success) {
                        tmpFile.renameTo(this.outputFile!!)
                    } else {
                        tmpFile.delete()
                    }
                    callback?.invoke(this.outputFile!!)
                    outputFile = null
                }
                // The block posted above still runs after the handler reference is cleared.
                handler = null
            }
        }
        audioEncoder?.stop {
            audioLen =
                it
            audioDone = true
            finished()
        }
        // Nulled right away rather than in the stop callbacks, so start throws until prepare is
        // called again.
        audioEncoder = null
        videoEncoder?.stop {
            videoLen =
                it
            videoDone = true
            finished()
        }
        videoEncoder = null
    }

}
