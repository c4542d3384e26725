/*
 * Runs the H.264 encoder of a recording, fed through an input Surface, so it does not override
 * feedInput. prepare builds the format from the caller's VideoConfig. start creates the surface,
 * hands it to the caller, then starts MediaEncoder's encoding thread.
 */
package com.syvonix.lib.applet.camera.recorder.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.Surface
import com.syvonix.lib.applet.camera.recorder.MediaEncoder
import com.syvonix.lib.applet.camera.recorder.MediaWriter
import com.syvonix.lib.applet.camera.recorder.TimestampProvider

/**
 * Encodes to H.264 what is drawn into its input Surface, stamping the samples with the recording's
 * clock.
 */
class VideoEncoder(timestamps: TimestampProvider) :
    MediaEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, timestamps) {

    interface ConfigProvider {
        fun provideConfig(capabilities: MediaCodecInfo.VideoCapabilities): VideoConfig
    }

    private var inputSurface: Surface? = null

    fun prepare(provider: ConfigProvider) {
        val info = findEncoder()
        val config = provider.provideConfig(
            info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities
        )
        configure(info, config.createMediaFormat(MediaFormat.MIMETYPE_VIDEO_AVC))
    }

    /**
     * onPreStart gets the Surface to draw the frames into, before the encoder starts.
     */
    fun start(writer: MediaWriter, onPreStart: (Surface) -> Unit) {
        val codec = codec ?: throw IllegalStateException("You must call prepare before call start")
        // MediaCodec allows this only between configure and start.
        val surface = codec.createInputSurface()
        inputSurface = surface
        // The caller sets up its drawing into the surface before the codec starts.
        onPreStart(surface)
        startEncoding(writer)
    }

    override fun signalEndOfInput(codec: MediaCodec) {
        // With Surface input the end of stream is signalled on the codec, not through an input
        // buffer.
        codec.signalEndOfInputStream()
    }

    /**
     * Replaces the encoder's own times with the shared clock at write time, so the video lines up
     * with the audio stamped from that clock.
     */
    override fun presentationTimeUs(info: MediaCodec.BufferInfo): Long = timestamps.currentTimeUs()

    override fun onReleased() {
        // The input surface is released only after the codec is gone.
        inputSurface?.release()
        inputSurface = null
    }
}
