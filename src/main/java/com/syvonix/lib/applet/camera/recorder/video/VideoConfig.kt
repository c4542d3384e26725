/*
 * Turns a recording's video size, bit rate and frame rate into a MediaFormat for an encoder fed
 * through a Surface.
 */
package com.syvonix.lib.applet.camera.recorder.video

import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * The video track of a recording, fed through the encoder's input Surface.
 */
class VideoConfig(
    val width: Int,
    val height: Int,
    private val bitRate: Int,
    private val frameRate: Int
) {

    fun createMediaFormat(mimeType: String): MediaFormat {
        val format = MediaFormat.createVideoFormat(mimeType, width, height)
        // COLOR_FormatSurface, because frames arrive through createInputSurface rather than
        // through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        // Asks for one key frame per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        return format
    }
}
