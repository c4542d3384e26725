/*
 * Builds the audio encoder config from optional JSON params. The bit rate comes from
 * data.audioBitrate and falls back to 64000 when the params, the data object or the key is
 * missing. It is then clamped to the codec's supported range.
 */
package com.syvonix.lib.applet.media.audio

import android.media.MediaCodecInfo
import android.media.MediaRecorder

import com.syvonix.lib.applet.camera.recorder.audio.AudioEncoder
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class SimpleAudioConfigProvider(private val params: JSONObject?) : AudioEncoder.ConfigProvider {

    companion object;

    override fun provideConfig(capabilities: MediaCodecInfo.AudioCapabilities): AudioConfig {
        val bitrate = params?.optJSONObject("data")?.optInt("audioBitrate", 64000) ?: 64000
        val range = capabilities.bitrateRange
        // For example, a requested 320000 against a range of 8000..128000 becomes 128000. The
        // source, 44100 Hz and the single channel stay fixed.
        val finalBitrate = range.clamp(bitrate)
        FLog.d("SimpleAudioConfig","onConfig:bitrateRange:${range}," +
                "bitrate:${finalBitrate}")
        return AudioConfig(
                MediaRecorder.AudioSource.MIC,
                44100,
                1,
                finalBitrate)
    }

}
