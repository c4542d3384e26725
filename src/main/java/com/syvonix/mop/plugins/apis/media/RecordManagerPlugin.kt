/*
 * Bridges the applet "recorderManager" API onto RecordHelper: invoke dispatches start, pause, stop
 * and resume by the request's "method" string, and each checks the recorder's current state before
 * acting, answering through both the callback and an event. Start and resume first pass the
 * "scope.record" check in authorizeThen, and start then also asks for the RECORD_AUDIO permission
 * before it configures and starts the recorder. Listeners installed on start feed audio frames to
 * an AudioFrameWriter, report usage to an AppHost and turn the finished file into an "onStop"
 * event. Events go out through sendEvent, whose target bridge depends on the flag set by the most
 * recent invoke.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.media.AudioFormat
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.disableAuthorizedMsg
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.api.unauthorizedMsg
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.core.util.file.AppFileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordDataListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Each method fetches the recorder through RecordHelper.getInstance() and branches on its state,
 * so this class keeps only the writer list, the bridge flag and the usage key.
 */
class RecordManagerPlugin(private val host: Host) : AppletApi(host.activity) {

    companion object {
        private const val TAG = "RecordManagerPlugin"
    }

    /**
     * Overwritten on every invoke call, so events fired later from recorder listeners go to
     * whichever bridge the latest call came through, not necessarily the one that started the
     * recording.
     */
    private var invokedByJSSDK = false
    /**
     * Every writer created by a start is appended here and this class removes none, so onDestroy
     * can stop all of them.
     */
    private val audioFrameManagers = arrayListOf<AudioFrameWriter>()
    /**
     * Assigned only after RECORD_AUDIO is granted on start; the listeners read this field when
     * they fire, so they use the writer of the latest start.
     */
    private lateinit var audioFrameManager: AudioFrameWriter
    /**
     * Identity hash of this plugin instance, used as the key both when telling an AppHost that
     * recording is in use and when cancelling that.
     */
    private val usingKey = hashCode()

    private val scopeManager by lazy {
        AppletScopeManager(context, host.appId)
    }

    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(context, host.appConfig)
    }

    override fun apis(): Array<String> {
        return arrayOf("recorderManager")
    }

    /**
     * "invokeByJSSDK" and "method" come from the top level of param, while only start reads its
     * options from the nested "data" object; pause gets the whole param because it checks the
     * top-level "type". Any other method, including a missing one, fails the callback with no
     * event.
     */
    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        invokedByJSSDK = param.optBoolean("invokeByJSSDK")
        val method = param.optString("method")
        val operation = param.optJSONObject("data")
        when (method) {
            "start" -> {
                authorizeThen(callback) {
                    startRecording(event, operation, callback)
                }
            }
            "pause" -> {
                pauseRecording(param, callback)
            }
            "stop" -> {
                stopRecording(callback)
            }
            "resume" -> {
                resumeRecording(callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * Stops the recorder unless it is idle, detaches all three listeners so no event reaches this
     * destroyed plugin, stops every writer created so far, and releases the usage mark held under
     * usingKey.
     */
    override fun onDestroy() {
        super.onDestroy()
        val audioManager = RecordHelper.getInstance()
        if (audioManager.state != RecordHelper.RecordState.IDLE) {
            RecordHelper.getInstance().stop()
        }
        audioManager.setRecordDataListener(null)
        audioManager.setRecordStateListener(null)
        audioManager.setRecordResultListener(null)
        audioFrameManagers.forEach {
            it.stop()
        }
        if (host is AppHost) {
            host.cancelUsing(usingKey, true)
        }
    }

    /**
     * Only a recording or paused recorder is stopped; the file details arrive later through the
     * result listener as "onStop", not here. STOP gets a specific error, and any other state, such
     * as IDLE, gets a generic one.
     */
    private fun stopRecording(callback: ICallback) {
        when (RecordHelper.getInstance().state) {
            RecordHelper.RecordState.RECORDING, RecordHelper.RecordState.PAUSE -> {
                RecordHelper.getInstance().stop()
                callback.onSuccess(JSONObject())
            }
            RecordHelper.RecordState.STOP -> {
                callback.fail("audio is stop, don't stop record again")
                sendEvent("onError", JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail audio is stop, don't stop record again")
                })
            }
            else -> {
                callback.onFail()
                sendEvent("onError", JsonObject().apply { addProperty("errMsg", "operateRecorder:fail stop record fail") })
            }
        }
    }

    /**
     * Runs block only when "scope.record" is granted. On denial it records the negative result,
     * fails the callback with "auth deny" and emits onError with errno 103. A grant is not
     * recorded here; startRecording records it once the runtime permission has also been granted.
     */
    private fun authorizeThen(callback: ICallback, block: () -> Unit) {
        val scopeRequest = ScopeRequest().apply { addScope("scope.record") }
        scopeManager.requestScope(
            host, scopeRequest
        ) { authorized ->
            if (authorized) {
                block.invoke()
            } else {
                scopeManager.authResultCallback("scope.record", false)
                callback.fail("auth deny")
                sendEvent("onError", JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail auth deny")
                    addProperty("errno", 103)
                })
            }
        }
    }

    /**
     * Treats frameSize as a count of 1024-byte units and rounds the byte total up to a whole
     * multiple of byteRate, clamped to at least 1 so the division never divides by zero. Example:
     * frameSize 10 and byteRate 16000 give ceil(10240 / 16000) = 1, so 16000 bytes; frameSize 0
     * gives 0. The caller rejects frameSize above Integer.MAX_VALUE first, so frameSize * 1024
     * stays within Long.
     */
    private fun alignFrameSize(frameSize: Long, byteRate: Int): Long {
        val bitRate = Math.max(1, byteRate)
        return Math.ceil((frameSize * 1024).toDouble() / bitRate).toLong() * bitRate
    }

    /**
     * Only an IDLE recorder with a positive duration starts, and that branch returns right after
     * go(). The generic failure at the end therefore covers a non-positive duration and every
     * state other than IDLE and RECORDING. A missing "data" object fails before the state is read.
     */
    private fun startRecording(event: String, operation: JSONObject?, callback: ICallback) {
        if (operation == null) {
            callback.fail("start record fail")
            sendEvent("onError", JsonObject().apply { addProperty("errMsg", "operateRecorder:fail start record fail") })
            return
        }

        when (RecordHelper.getInstance().state) {
            RecordHelper.RecordState.IDLE -> {
                // Requested duration in milliseconds, defaulting to 60000; it is capped at ten
                // minutes when the config is built.
                var duration = operation.optInt("duration", 60000)
                if (duration > 0) {
                    val sampleRate = operation.optInt("sampleRate", 8000)
                    val numberOfChannels = operation.optInt("numberOfChannels", 2)
                    val format = operation.optString("format", "mp3")
                    // Zero, the default, and negative values turn off frame delivery, since onData
                    // returns early for them.
                    val frameSize = operation.optLong("frameSize", 0)
                    if (frameSize > Integer.MAX_VALUE) {
                        callback.fail("start record fail frameSize is greater than ${Integer.MAX_VALUE}")
                        sendEvent("onError", JsonObject().apply {
                            addProperty(
                                "errMsg",
                                "operateRecorder:fail frameSize is greater than ${Integer.MAX_VALUE}"
                            )
                        })
                        return
                    }
                    val audioSource = operation.optString("audioSource", "auto")
                    // From here the outcome is reported only through onGranted, onDenied or
                    // onDisallowByApplet; nothing after go() runs except the return.
                    host.activity.askForPermissions(
                        Manifest.permission.RECORD_AUDIO
                    ).onGranted {
                        // Records the granted scope only now, after both the scope check in
                        // authorizeThen and the runtime permission have passed.
                        scopeManager.authResultCallback("scope.record", true)

                        val config = RecordConfig()
                        config.setSampleRate(sampleRate)
                        // Unknown source names map to 0, the same as "auto".
                        val audioSourceId = when (audioSource) {
                            "auto" -> 0
                            "mic" -> 1
                            "camcorder" -> 5
                            "voice_recognition" -> 6
                            "voice_communication" -> 7
                            else -> 0
                        }
                        config.setAudioSource(audioSourceId)
                        config.setRecordDir(tempDirProvider.getDirForWrite().absolutePath)
                        // Matching is case-sensitive: only "PCM"/"pcm" and "MP3"/"mp3" accept both
                        // cases, so "WAV" or "AAC" falls to the MP3 default.
                        when (format) {
                            "PCM", "pcm" -> {
                                config.setFormat(RecordConfig.RecordFormat.PCM)
                            }
                            "wav" -> {
                                config.setFormat(RecordConfig.RecordFormat.WAV)
                            }
                            "aac" -> {
                                config.setFormat(RecordConfig.RecordFormat.AAC)
                            }
                            "MP3", "mp3" -> {
                                config.setFormat(RecordConfig.RecordFormat.MP3)
                            }
                            else -> {
                                // unknown formats fall back to MP3
                                config.setFormat(RecordConfig.RecordFormat.MP3)
                            }
                        }
                        // Only exactly 1 selects mono; 0, 2 or any other count records in stereo.
                        when (numberOfChannels) {
                            1 -> config.setChannelConfig(AudioFormat.CHANNEL_IN_MONO)
                            else -> config.setChannelConfig(AudioFormat.CHANNEL_IN_STEREO)
                        }

                        // Example: a requested duration of 900000 becomes 600000, while 30000
                        // stays 30000.
                        config.setMaxDuration(Math.min(duration, 10 * 60 * 1000).toLong())

                        audioFrameManager = AudioFrameWriter(host, invokedByJSSDK)
                        audioFrameManagers.add(audioFrameManager)
                        audioFrameManager.start()

                        // The aligned size is computed once per start from this config and
                        // captured by both the data and the state listener.
                        val byteRate = RecordHelper.getInstance().calculateByteRate(config)
                        val alignedSize = alignFrameSize(frameSize, byteRate)

                        RecordHelper.getInstance().setRecordDataListener(object : RecordDataListener {
                            override fun onData(data: ByteArray?) {
                                // Uses the captured frameSize, so a start without a positive
                                // frameSize never queues data frames.
                                if (frameSize <= 0) {
                                    return
                                }
                                val audioManager = RecordHelper.getInstance()
                                // Frames arriving once the recorder reports FINISH are not queued;
                                // at that point the state listener queues the closing null frame
                                // instead.
                                if (audioManager.state != RecordHelper.RecordState.FINISH) {
                                    audioFrameManager.enqueueFrame(data, alignedSize, false)
                                }
                            }
                        })
                        RecordHelper.getInstance().setRecordStateListener(object : RecordStateListener {
                            override fun onStateChange(status: RecordHelper.RecordState) {
                                // Any state other than RECORDING, including PAUSE, releases the
                                // usage mark, so a paused recorder is not reported as in use.
                                if (host is AppHost) {
                                    if (status == RecordHelper.RecordState.RECORDING) {
                                        host.notifyUsingRecord(usingKey)
                                    } else {
                                        host.cancelUsing(usingKey, true)
                                    }
                                }
                                if (status == RecordHelper.RecordState.FINISH) {
                                    // A null frame with the final flag set is queued when the
                                    // state becomes FINISH.
                                    audioFrameManager.enqueueFrame(null, alignedSize, true)
                                }
                            }

                            // Recorder errors release the usage mark and are reported only as an
                            // onError event with errCode 10001, never through a callback.
                            override fun onError(error: String?) {
                                if (host is AppHost) {
                                    host.cancelUsing(usingKey, true)
                                }
                                sendEvent("onError", JsonObject().apply {
                                    addProperty("errCode", 10001)
                                    addProperty("errMsg", error)
                                })
                            }
                        })
                        RecordHelper.getInstance().setRecordResultListener(object : RecordResultListener {
                            override fun onResult(file: File, time: Long) {
                                val filePath = file.absolutePath
                                val targetFilePath = "finfile://" + filePath.substringAfterLast("/")
                                val data = JsonObject()
                                data.addProperty("tempFilePath", targetFilePath)
                                data.addProperty("duration", time)
                                data.addProperty("fileSize", file.length())
                                sendEvent("onStop", data)
                            }
                        })
                        // buildRecordPath returns null when the directory can't be created. In
                        // that case the start is reported as failed.
                        val recordPath = config.recordDir.buildRecordPath(config.format)
                        if (recordPath == null) {
                            callback.fail("start record fail")
                            sendEvent("onError", JsonObject().apply { addProperty("errMsg", "operateRecorder:fail start record fail") })
                        } else {
                            // The success callback and onStart follow the call to start, so they
                            // confirm that recording was requested; later recorder errors arrive
                            // only as onError events.
                            RecordHelper.getInstance().start(recordPath, config)
                            callback.onSuccess(JSONObject())
                            sendEvent("onStart", JsonObject())
                        }
                    }.onDenied { permissions ->
                        scopeManager.authResultCallback("scope.record", false)
                        unauthorized(callback, event, permissions)
                        sendEvent("onError", JsonObject().apply {
                            addProperty("errMsg", unauthorizedMsg("operateRecorder", permissions))
                        })
                    }.onDisallowByApplet {
                        scopeManager.authResultCallback("scope.record", false)
                        disableAuthorized(callback, event)
                        sendEvent("onError", JsonObject().apply {
                            addProperty("errMsg", disableAuthorizedMsg("operateRecorder"))
                        })
                    }.go()
                    return
                }
            }
            // A second start while recording fails with its own message; a paused recorder instead
            // reaches the generic failure, so it has to be resumed rather than restarted.
            RecordHelper.RecordState.RECORDING -> {
                callback.fail("audio is recording, don't start record again")
                sendEvent("onError", JsonObject().apply { addProperty("errMsg", "operateRecorder:fail audio is recording, don't start record again") })
                return
            }
            else -> {
            }
        }

        callback.fail("start record fail")
        sendEvent("onError", JsonObject().apply { addProperty("errMsg", "operateRecorder:fail start record fail") })
    }

    /**
     * Creates the directory if needed and returns "<dir>/tmp_record_<timestamp><extension>", with
     * the timestamp at one-second resolution; null means the directory could neither be found nor
     * created.
     */
    private fun String.buildRecordPath(audioFormat: RecordConfig.RecordFormat): String? {
        val dir = this
        if (!AppFileUtils.createOrExistsDir(dir)) {
            FLog.w(TAG, "文件夹创建失败：$dir")
            return null
        }
        val recordTempFileName = String.format(
            Locale.getDefault(),
            "tmp_record_%s",
            AppFileUtils.getNowString(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE))
        )
        val prefixPath =
            String.format(Locale.getDefault(), "%s/%s%s", dir, recordTempFileName, audioFormat.extension)
        return prefixPath
    }

    /**
     * Only a recording recorder pauses. When it is neither recording nor paused and the top-level
     * "type" is "onAppEnterBackground", the method returns without answering the callback or
     * sending an event, so a background-triggered pause of an inactive recorder stays silent.
     */
    private fun pauseRecording(param: JSONObject, callback: ICallback) {
        when (RecordHelper.getInstance().state) {
            RecordHelper.RecordState.RECORDING -> {
                RecordHelper.getInstance().pause()
                callback.onSuccess(JSONObject())
                sendEvent("onPause", JsonObject())
            }
            RecordHelper.RecordState.PAUSE -> {
                callback.fail("audio is pause, don't pause record again")
                sendEvent("onError", JsonObject().apply { addProperty("errMsg", "operateRecorder:fail audio is pause, don't pause record again") })
            }
            else -> {
                if (param.has("type") && param.optString("type") == "onAppEnterBackground") {
                    return
                }
                callback.onFail()
                sendEvent("onError", JsonObject().apply { addProperty("errMsg", "operateRecorder:fail pause record fail") })
            }
        }
    }

    /**
     * Only a paused recorder resumes, and it must pass the "scope.record" check again first; a
     * denied scope leaves it paused and the denial is reported through authorizeThen.
     */
    private fun resumeRecording(callback: ICallback) {
        when (RecordHelper.getInstance().state) {
            RecordHelper.RecordState.RECORDING -> {
                callback.fail("audio is recording, don't resume record again")
                sendEvent("onError", JsonObject().apply { addProperty("errMsg", "operateRecorder:fail audio is recording, don't resume record again") })
            }
            RecordHelper.RecordState.PAUSE -> {
                authorizeThen(callback) {
                    RecordHelper.getInstance().resume()
                    callback.onSuccess(JSONObject())
                    sendEvent("onResume", JsonObject())
                }
            }
            else -> {
                callback.onFail()
                sendEvent("onError", JsonObject().apply { addProperty("errMsg", "operateRecorder:fail resume record fail") })
            }
        }
    }

    /**
     * Wraps the payload as {"method": method, "data": data} and sends it as a string under
     * "onRecorderManager" to the web bridge or the service bridge, chosen by invokedByJSSDK at
     * send time.
     */
    private fun sendEvent(method: String, data: JsonObject) {
        val target = JsonObject().apply {
            addProperty("method", method)
            add("data", data)
        }
        if (invokedByJSSDK) {
            host.sendToWebJSBridge("onRecorderManager", target.toString(), -1)
        } else {
            host.sendToServiceJSBridge("onRecorderManager", target.toString())
        }
    }
}
