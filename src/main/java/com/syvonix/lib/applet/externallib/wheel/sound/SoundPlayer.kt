/*
 * Wraps a SoundPool for a single sound. load stores the ID of a resource, play sounds it once at
 * the current volume, and release frees the pool. Instances come only from create.
 */
package com.syvonix.lib.applet.externallib.wheel.sound

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import kotlin.math.max
import kotlin.math.min

class SoundPlayer private constructor() {
    companion object {
        @JvmStatic
        fun create(): SoundPlayer {
            return SoundPlayer()
        }
    }

    /**
     * API 21 and later use the builder; older versions fall back to the deprecated constructor
     * with one stream on the music stream.
     */
    private val soundPool: SoundPool =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder().build()
        } else {
            @Suppress("DEPRECATION")
            SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        }
    var volume: Float = 0f
        set(value) {
            // Clamps to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
            field = min(1f, max(value, 0f))
        }
    private var soundId: Int = 0

    fun play() {
        // Zero means nothing has been loaded yet, so play does nothing before load.
        if (soundId != 0) {
            // Both channels get the same volume, with priority 1, no looping and normal rate.
            soundPool.play(soundId, volume, volume, 1, 0, 1f)
        }
    }

    fun release() {
        soundPool.release()
    }

    fun load(context: Context, resId: Int) {
        // A later load replaces the stored ID, and the earlier sound stays in the pool.
        this.soundId = soundPool.load(context, resId, 1)
    }
}
