/*
 * Captures mono 16-bit PCM through AudioRecord. start sizes the buffer to the platform minimum and
 * begins recording, and readBuffer returns one such chunk per call. stop releases the recorder and
 * resets the size, so start can run again.
 */
package com.syvonix.lib.applet.media.audio

import android.media.AudioFormat
import android.media.AudioRecord

class AudioRecorder(private val audioSource: Int, private val sampleRate: Int) {

    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT

    private var bufferSize = -1

    private var audioRecord: AudioRecord? = null

    /**
     * This must follow start, because before it bufferSize is -1 and the allocation throws. The
     * count returned by read is ignored.
     */
    fun readBuffer(): ByteArray {
        val buffer = ByteArray(bufferSize)
        audioRecord?.read(buffer, 0, buffer.size)
        return buffer
    }

    fun start() {
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        require(bufferSize != AudioRecord.ERROR_BAD_VALUE) { //检测参数是否有效
            "Illegal args lead to bad bufferSize"
        }
        audioRecord = AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize)
        audioRecord?.startRecording()
    }

    fun stop() {
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        bufferSize = -1
    }
}
