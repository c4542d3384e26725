/*
 * Bridges two applet events to native audio playback. "innerAudio" picks a handler from the
 * param's "method" field. Each handler checks the context id and, where needed, the data object,
 * then turns a local src into an absolute path and clamps numbers before calling
 * InnerAudioContextManager. "setInnerAudioOption" stores speaker and mixing flags that the getters
 * expose. The manager is built lazily, and onDestroy tears down its contexts only if it was ever
 * created.
 */
package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

internal class InnerAudioApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "InnerAudioContextModule"

        private const val CREATE = "create"
        private const val DESTROY = "destroy"
        private const val PLAY = "play"
        private const val PAUSE = "pause"
        private const val STOP = "stop"
        private const val SEEK = "seek"

        private const val SPEAKER_ON = "speakerOn"
        private const val MIX_WITH_OTHER = "mixWithOther"
    }

    /**
     * The Lazy object is kept in its own field so that onDestroy can call isInitialized() without
     * forcing the manager into existence.
     */
    private val innerAudioContextManagerLazy = lazy {
        InnerAudioContextManager(this, host)
    }

    private val innerAudioContextManager by innerAudioContextManagerLazy

    /**
     * Both flags are true until setInnerAudioOption runs. That handler stores false for
     * mixWithOther whenever speakerOn is false.
     */
    private var speakerOn = true
    private var mixWithOther = true

    fun getSpeakerOn() = speakerOn

    fun getMixWithOther() = mixWithOther

    override fun apis(): Array<String> {
        return arrayOf(
            "innerAudio",
            "setInnerAudioOption"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke $event, $param")
        // Event names other than these two are ignored, and the callback is never called for them.
        when (event) {
            "innerAudio" -> handleMethod(param, callback)
            "setInnerAudioOption" -> handleSetOption(param, callback)
        }
    }

    private fun handleCreate(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        // optString returns "" for a missing key, so a missing id also fails here, with the
        // message "innerAudioContextId is ".
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }

        val data = param.optJSONObject("data")
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }

        var src = data.optString("src")
        // Network URLs pass through unchanged, and an empty src stays empty. Any other value is
        // resolved through the app config to an absolute local file path.
        if (src.isNotEmpty() && !URLUtil.isNetworkUrl(src)) {
            val localFilePath = host.appConfig.getLocalFileAbsolutePath(context, src)
            src = localFilePath
        }
        // A negative start is clamped, so -3.0 becomes 0.0.
        val startTime = data.optDouble("startTime", 0.0).coerceAtLeast(0.0)
        val autoplay = data.optBoolean("autoplay")
        val loop = data.optBoolean("loop")
        val volume = data.optDouble("volume", 1.0)
        // The rate is held to the range 0.5 to 2.0, so 3.0 becomes 2.0 and 0.2 becomes 0.5. Volume
        // is passed on without clamping.
        val playbackRate =
            data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)

        innerAudioContextManager.createContext(
            id, src, startTime, autoplay, loop,
            volume.toFloat(), playbackRate.toFloat()
        )
        callback.onSuccess(null)
    }

    private fun handleDestroy(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        innerAudioContextManager.destroy(id)
        callback.onSuccess(null)
    }

    private fun handleMethod(param: JSONObject, callback: ICallback) {
        // An empty param fails with no error message.
        if (param.isEmpty()) {
            callback.onFail()
            return
        }

        val method = param.optString("method")
        when (method) {
            CREATE -> handleCreate(param, callback)
            PLAY -> handlePlay(param, callback)
            PAUSE -> handlePause(param, callback)
            STOP -> handleStop(param, callback)
            SEEK -> handleSeek(param, callback)
            DESTROY -> handleDestroy(param, callback)
            else -> callback.onFail()
        }
    }

    private fun handleSetOption(param: JSONObject, callback: ICallback) {
        // Missing keys default to true. For example, {speakerOn:false, mixWithOther:true} stores
        // false for both flags.
        speakerOn = param.optBoolean(SPEAKER_ON, true)
        mixWithOther = param.optBoolean(MIX_WITH_OTHER, true)
        if (!speakerOn) {
            mixWithOther = false
        }
        callback.onSuccess(null)
    }

    private fun handleStop(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        innerAudioContextManager.stop(id)
        callback.onSuccess(null)
    }

    private fun handlePause(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        innerAudioContextManager.pause(id)
        callback.onSuccess(null)
    }

    private fun handlePlay(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        var src = data.optString("src")
        // The check here is isNotBlank, so a whitespace-only src is not resolved as a local path.
        if (src.isNotBlank() && !URLUtil.isNetworkUrl(src)) {
            src = host.appConfig.getLocalFileAbsolutePath(context, src)
        }
        // Unlike create, startTime is not clamped here.
        val startTime = data.optDouble("startTime", 0.0)
        // When the key is absent, isPlayMethod is true. When the key is present, it is read with
        // false as the fallback.
        val isPlayMethod =
            if (data.has("isPlayMethod")) {
                data.optBoolean("isPlayMethod", false)
            } else true
        val autoplay = data.optBoolean("autoplay")
        val loop = data.optBoolean("loop")
        val volume = data.optDouble("volume", 1.0)
        val playbackRate =
            data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)
        // If no context has this id, the manager skips the update, but success is still reported.
        // Pause, stop and seek behave the same way.
        innerAudioContextManager.updateContext(
            id, src, isPlayMethod, autoplay, startTime, loop, volume.toFloat(),
            playbackRate.toFloat()
        )
        callback.onSuccess(null)
    }

    private fun handleSeek(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        // A missing position seeks to 0.0.
        val position = data.optDouble("position", 0.0)
        innerAudioContextManager.seek(id, position)
        callback.onSuccess(null)
    }

    override fun onDestroy() {
        // The check avoids building a manager only to find it has nothing to destroy.
        if (innerAudioContextManagerLazy.isInitialized()) {
            innerAudioContextManager.destroyAll()
        }
    }
}
