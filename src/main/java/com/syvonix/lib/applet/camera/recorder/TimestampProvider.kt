package com.syvonix.lib.applet.camera.recorder

/**
 * The one clock the audio and the video encoder stamp their samples with.
 */
interface TimestampProvider {
    fun currentTimeUs(): Long
}
