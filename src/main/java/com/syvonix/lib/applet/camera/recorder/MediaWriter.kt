package com.syvonix.lib.applet.camera.recorder

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Muxes the audio and the video track into one MP4 file. The muxer starts once both tracks are
 * added; samples that come before that are dropped.
 */
class MediaWriter(private val file: File) {

    companion object {
        private const val TRACK_COUNT = 2
    }

    private val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private var trackCount = 0
    private var started = false

    fun file(): File = file

    @Synchronized
    fun addTrack(format: MediaFormat): Int {
        val track = muxer.addTrack(format)
        trackCount++
        if (trackCount == TRACK_COUNT) {
            muxer.start()
            started = true
        }
        return track
    }

    /**
     * Returns whether the sample was written.
     */
    @Synchronized
    fun writeSample(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo): Boolean {
        if (!started) return false
        muxer.writeSampleData(track, data, info)
        return true
    }

    @Synchronized
    fun stop() {
        if (started) {
            started = false
            muxer.stop()
        }
    }

    fun release() {
        muxer.release()
    }
}
