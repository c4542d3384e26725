/*
 * Plays, pauses and stops one voice clip at a time on a lazily built InnerAudioContextManager
 * whose contexts are keyed by file path. invoke routes the four events. playVoice resolves the
 * path, releases the previous clip and stores the new path in currentPath, which pauseVoice and
 * stopVoice read.
 */
package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import org.json.JSONArray
import org.json.JSONObject

class AudioModule(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "playVoice",
            "pauseVoice",
            "stopVoice",
            "getAvailableAudioSources"
        )
    }

    private val innerAudioContextManager: InnerAudioContextManager by lazy {
        InnerAudioContextManager(null, host)
    }

    /**
     * Set by playVoice and cleared only by stopVoice; playback ending on its own leaves it set.
     */
    private var currentPath: String? = null

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An unknown event matches no branch, and its callback is never called.
        when (event) {
            "playVoice" -> playVoice(param, callback)
            "pauseVoice" -> pauseVoice(callback)
            "stopVoice" -> stopVoice(callback)
            "getAvailableAudioSources" -> getAvailableAudioSources(callback)
        }
    }

    private fun getAvailableAudioSources(callback: ICallback) {
        val json = JSONObject()
        val sources = JSONArray()
        sources.put("auto")
        sources.put("mic")
        sources.put("camcorder")
        sources.put("voice_recognition")
        sources.put("voice_communication")

        json.put("audioSources", sources)
        json.put("errMsg", "getAvailableAudioSources:ok")

        callback.onSuccess(json)
    }

    private fun pauseVoice(callback: ICallback) {
        val filePath = currentPath
        // Fails when nothing has been started yet or stopVoice has already cleared the path.
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }

        innerAudioContextManager.pause(filePath)
        callback.onSuccess(null)
    }

    private fun stopVoice(callback: ICallback) {
        val filePath = currentPath
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }

        innerAudioContextManager.release(filePath)
        // Cleared so that pauseVoice and stopVoice fail until the next playVoice.
        currentPath = null
        callback.onSuccess(null)
    }

    private fun playVoice(
        param: JSONObject,
        callback: ICallback
    ) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        val filePath = resolveFilePath(param.optString("filePath"))
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }

        // optLong gives 0 for a missing or non-numeric duration, so both fail as "duration
        // invalid".
        val duration = param.optLong("duration")
        if (duration <= 0) {
            fail(callback, "duration invalid")
            return
        }

        // The resolved path is the context id: an existing context is reused and updated,
        // otherwise a new one is created.
        val innerAudioContext = innerAudioContextManager.findById(filePath)
        if (innerAudioContext == null) {
            // Keeps a single clip: the earlier path is released before the new context exists.
            currentPath?.let {
                innerAudioContextManager.release(it)
            }
            currentPath = filePath

            // On finish the context for this path is released, while currentPath keeps its value.
            val playbackListener = object : InnerAudioContext.PlaybackListener {
                override fun onFinished() {
                    innerAudioContextManager.release(filePath)
                }
            }
            innerAudioContextManager.createContext(
                filePath, filePath,
                0.0, false, false, 1.0f, 1.0f, duration, playbackListener
            )
            // A new context is created and then updated with the same values the reuse branch
            // passes to update.
            innerAudioContextManager.updateContext(
                filePath,
                filePath,
                true,
                false,
                0.0,
                false,
                1.0f,
                1.0f,
                duration
            )

            callback.onSuccess(null)
        } else {
            currentPath = filePath
            innerAudioContext.update(
                filePath,
                true,
                false,
                0.0,
                false,
                1.0f,
                1.0f,
                duration
            )
            callback.onSuccess(null)
        }
    }

    private fun resolveFilePath(filePath: String?): String? {
        return when {
            filePath.isNullOrBlank() -> {
                null
            }
            URLUtil.isNetworkUrl(filePath) -> {
                null
            }
            filePath.startsWith("finfile://") -> {
                host.appConfig.getLocalFileAbsolutePath(context, filePath)
            }
            else -> {
                null
            }
        }
    }

}
