package com.syvonix.lib.applet.camera.recorder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import com.syvonix.lib.applet.modules.log.FLog

/**
 * What the audio and the video encoder share: the platform encoder of one MIME type and a thread
 * that feeds it (audio) and writes what it encodes to the MediaWriter until the end of stream.
 */
abstract class MediaEncoder(
    private val mimeType: String,
    protected val timestamps: TimestampProvider
) {

    companion object {
        private const val TAG = "MediaEncoder"
        private const val TIMEOUT_US = 10_000L
        // How many empty polls after the end of input before the stream is taken as ended.
        private const val MAX_IDLE_POLLS_AFTER_END = 100
    }

    protected var codec: MediaCodec? = null
        private set

    @Volatile
    private var stopRequested = false
    private var onStopped: ((Long) -> Unit)? = null
    // The bytes written, once the encoding thread has ended.
    private var writtenAtEnd: Long? = null

    protected fun findEncoder(): MediaCodecInfo {
        return MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
        } ?: throw IllegalStateException("No encoder for $mimeType")
    }

    protected fun configure(info: MediaCodecInfo, format: MediaFormat) {
        codec = MediaCodec.createByCodecName(info.name).apply {
            try {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            } catch (e: Throwable) {
                release()
                throw e
            }
        }
    }

    protected fun startEncoding(writer: MediaWriter) {
        val codec = codec ?: throw IllegalStateException("You must call prepare before call start")
        codec.start()
        Thread({ encode(codec, writer) }, "$TAG-$mimeType").start()
    }

    /**
     * Ends the stream; onStopped gets the number of bytes written to the file, on the encoder's
     * thread.
     */
    fun stop(onStopped: (Long) -> Unit) {
        val ended = synchronized(this) {
            writtenAtEnd ?: run {
                this.onStopped = onStopped
                stopRequested = true
                null
            }
        }
        ended?.let(onStopped)
    }

    /** Queues input into the encoder, for encoders not fed through a Surface. */
    protected open fun feedInput(codec: MediaCodec) {}

    protected abstract fun signalEndOfInput(codec: MediaCodec)

    protected open fun presentationTimeUs(info: MediaCodec.BufferInfo): Long = info.presentationTimeUs

    protected open fun onReleased() {}

    private fun encode(codec: MediaCodec, writer: MediaWriter) {
        val info = MediaCodec.BufferInfo()
        var track = -1
        var written = 0L
        var endSent = false
        var idlePolls = 0
        try {
            while (true) {
                if (!endSent) {
                    if (stopRequested) {
                        signalEndOfInput(codec)
                        endSent = true
                    } else {
                        feedInput(codec)
                    }
                }
                val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = writer.addTrack(codec.outputFormat)
                } else if (index >= 0) {
                    val buffer = codec.getOutputBuffer(index)
                    if (buffer != null && track >= 0 && info.size > 0 &&
                        info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                    ) {
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        info.presentationTimeUs = presentationTimeUs(info)
                        if (writer.writeSample(track, buffer, info)) {
                            written += info.size
                        }
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                } else if (endSent && ++idlePolls >= MAX_IDLE_POLLS_AFTER_END) {
                    break
                }
            }
        } catch (e: Throwable) {
            FLog.w(TAG, null, e)
        } finally {
            try {
                codec.stop()
                codec.release()
            } catch (e: Throwable) {
                FLog.w(TAG, null, e)
            }
            onReleased()
            val callback = synchronized(this) {
                writtenAtEnd = written
                onStopped
            }
            callback?.invoke(written)
        }
    }
}
