/*
 * Wraps an Android MediaMuxer that writes MPEG-4 to the given file. Callers add a video and an
 * audio track and keep the returned indices. They then call start and write samples against those
 * indices, calling stop before release.
 */
package com.syvonix.lib.applet.b.e

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer

import java.io.File
import java.nio.ByteBuffer

class Mp4Writer(output: File) {
    private val muxer: MediaMuxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private var trackCount = 0
    private val outputFile: File = output

    private var hasVideoTrack = false
    private var hasAudioTrack = false
    private var started = false

    fun getOutputFile(): File {
        return outputFile
    }

    fun addVideoTrack(format: MediaFormat): Int {
        hasVideoTrack = true
        return addTrack(format)
    }

    fun addAudioTrack(format: MediaFormat): Int {
        hasAudioTrack = true
        return addTrack(format)
    }

    private fun addTrack(format: MediaFormat): Int {
        trackCount++
        return muxer.addTrack(format)
    }

    // The muxer is only started once both an audio and a video track have been added
    fun start() {
        if (hasAudioTrack && hasVideoTrack) {
            muxer.start()
            started = true
        }
    }

    /**
     * Samples that arrive before a successful start are dropped silently, because MediaMuxer
     * rejects writes before it has started.
     */
    fun writeSampleData(index: Int, buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        if (!started) {
            return
        }
        muxer.writeSampleData(index, buffer, bufferInfo)
    }

    /**
     * The muxer is stopped only if it actually started; the flag is cleared either way, so later
     * writes are ignored.
     */
    fun stop() {
        if (started) {
            muxer.stop()
        }
        started = false
    }

    /**
     * Frees the muxer whether or not it was started, so it belongs after stop.
     */
    fun release() {
        muxer.release()
    }
}
