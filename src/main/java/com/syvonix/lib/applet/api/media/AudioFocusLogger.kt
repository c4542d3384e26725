/*
 * Logs each audio focus change that Android's AudioManager reports, under the InnerAudioContext
 * tag. It takes no other action, so in this listener gaining or losing focus never pauses, ducks
 * or resumes playback.
 */
package com.syvonix.lib.applet.api.media

import android.media.AudioManager

import com.syvonix.lib.applet.modules.log.FLog

internal object AudioFocusLogger : AudioManager.OnAudioFocusChangeListener {

    private const val TAG = "InnerAudioContext"

    override fun onAudioFocusChange(focusChange: Int) {
        // Any other focus value, such as a transient gain, matches none of the four branches and
        // is not logged.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                FLog.d(TAG, "requestAudioFocus focusChange:AUDIOFOCUS_GAIN")
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                //永久失去焦点,比如触发了其它播放软件的的播放动作
                FLog.d(TAG, "requestAudioFocus focusChange:AUDIOFOCUS_LOSS")
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                //暂时失去焦点
                FLog.d(TAG, "requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT")
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                //暂时失去焦点，可以混音
                FLog.d(TAG, "requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
            }
        }
    }
}
