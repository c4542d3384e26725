/*
 * Holds the capture source and encoder settings for one audio stream and turns them into a
 * MediaFormat for an encoder MIME type.
 */
package com.syvonix.lib.applet.media.audio

import android.media.MediaFormat

class AudioConfig(
        val audioSource: Int,
        val sampleRate: Int,
        private val channelCount: Int,
        private val bitRate: Int) {

    /**
     * Only sample rate, channel count and bit rate go into the format; audioSource plays no part
     * in it.
     */
    fun createMediaFormat(mimeType: String): MediaFormat {
        val format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        return format
    }

    /**
     * Mixes all four fields with the 31 multiplier, matching equals. For example, source 1, 44100
     * Hz, 1 channel and 64000 bps give ((1*31+44100)*31+1)*31+64000 = 42473922.
     */
    override fun hashCode(): Int {
        var result = audioSource
        result = 31 * result + sampleRate
        result = 31 * result + channelCount
        result = 31 * result + bitRate
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioConfig) return false

        if (audioSource != other.audioSource) return false
        if (sampleRate != other.sampleRate) return false
        if (channelCount != other.channelCount) return false
        if (bitRate != other.bitRate) return false

        return true
    }

    override fun toString(): String {
        return "AudioConfig(audioSource=$audioSource, sampleRate=$sampleRate, channelCount=$channelCount, bitRate=$bitRate)"
    }

}
