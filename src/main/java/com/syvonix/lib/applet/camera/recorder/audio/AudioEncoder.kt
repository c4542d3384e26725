/*
 * Feeds microphone PCM into the AAC encoder from MediaEncoder's encoding thread. prepare picks the
 * encoder and builds the format from the caller's AudioConfig. start opens an AudioRecorder with
 * that config's source and sample rate, then starts the shared loop. The loop calls feedInput on
 * each pass until stop, then signalEndOfInput once, and onReleased after the codec is released.
 */
package com.syvonix.lib.applet.camera.recorder.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.syvonix.lib.applet.camera.recorder.MediaEncoder
import com.syvonix.lib.applet.camera.recorder.MediaWriter
import com.syvonix.lib.applet.camera.recorder.TimestampProvider
import com.syvonix.lib.applet.media.audio.AudioConfig
import com.syvonix.lib.applet.media.audio.AudioRecorder

/**
 * Encodes the microphone's PCM to AAC for the recording.
 */
class AudioEncoder(timestamps: TimestampProvider) :
    MediaEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, timestamps) {

    interface ConfigProvider {
        fun provideConfig(capabilities: MediaCodecInfo.AudioCapabilities): AudioConfig
    }

    private var config: AudioConfig? = null
    private var recorder: AudioRecorder? = null
    /**
     * A read that was only partly queued because no input buffer was free; its rest goes first on
     * the next pass, so PCM keeps its order.
     */
    private var pending: ByteArray? = null
    private var pendingOffset = 0

    fun prepare(provider: ConfigProvider) {
        val info = findEncoder()
        val config = provider.provideConfig(
            info.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC).audioCapabilities
        )
        this.config = config
        configure(info, config.createMediaFormat(MediaFormat.MIMETYPE_AUDIO_AAC))
    }

    fun start(writer: MediaWriter) {
        val config = config ?: throw IllegalStateException("You must call prepare before call start")
        recorder = AudioRecorder(config.audioSource, config.sampleRate).also { it.start() }
        startEncoding(writer)
    }

    override fun feedInput(codec: MediaCodec) {
        // A leftover read comes before a new one; with nothing to read, the pass queues nothing.
        val pcm = pending ?: recorder?.readBuffer() ?: return
        var offset = if (pcm === pending) pendingOffset else 0
        pending = null
        while (offset < pcm.size) {
            val index = codec.dequeueInputBuffer(10_000)
            if (index < 0) {
                pending = pcm
                pendingOffset = offset
                return
            }
            val buffer = codec.getInputBuffer(index) ?: return
            buffer.clear()
            // Each input buffer takes as much as fits: a 4096-byte read into 2048-byte buffers
            // queues two inputs.
            val length = minOf(buffer.remaining(), pcm.size - offset)
            buffer.put(pcm, offset, length)
            // Each chunk is stamped with the shared clock when queued.
            codec.queueInputBuffer(index, 0, length, timestamps.currentTimeUs(), 0)
            offset += length
        }
    }

    override fun signalEndOfInput(codec: MediaCodec) {
        // If no input buffer frees up within 10 ms, no end-of-stream is queued, and the loop ends
        // after its idle polls.
        val index = codec.dequeueInputBuffer(10_000)
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, timestamps.currentTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
    }

    override fun onReleased() {
        // The microphone stops only after the codec has been released.
        recorder?.stop()
        recorder = null
        pending = null
    }
}
