/*
 * Exposes the startRecord and stopRecord events to applets and runs microphone recording through
 * the RecordHelper singleton. startRecord first asks AppletScopeManager for "scope.record", then
 * asks for the Android RECORD_AUDIO permission, and only then configures and starts RecordHelper.
 * The success, error and denial outcomes each report back through the caller's ICallback and clear
 * the shared recording flag. When the scope is later revoked, the registered scope listener stops
 * the recording, and onDestroy stops any active recording and detaches the listeners from
 * RecordHelper.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.media.AudioFormat
import android.media.MediaRecorder
import android.util.Log
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.core.util.file.AppFileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class AudioRecordPlugin(
    private val host: Host
) : AppletApi(host.activity) {

    companion object {
        private const val TAG = "InnerApi"
    }

    /**
     * Kept as a Lazy so the temp directory provider is built only when a recording first needs its
     * directory.
     */
    private val tempDirProviderLazy = lazy {
        AppletTempDirProvider.createByAppConfig(context, host.appConfig)
    }

    private val tempDirProvider: AppletTempDirProvider
            by tempDirProviderLazy

    /**
     * Identity key passed to notifyUsingRecord and cancelUsing so the host can pair the start and
     * end of this plugin's recording.
     */
    private val instanceId = hashCode()

    /**
     * Guards against overlapping startRecord calls; set before the permission prompt and cleared
     * on result, error, permission denial or applet disallow.
     */
    private var recording = false

    private val scopeManager = AppletScopeManager(context, host.appId)

    override fun apis(): Array<String> {
        return arrayOf(
            "startRecord",
            "stopRecord"
        )
    }

    override fun invoke(
        appId: String,
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        // Events other than these two are ignored and their callback is never invoked.
        when (event) {
            "startRecord" -> {
                ScopeRequest().apply {
                    addScope("scope.record")
                }.also {
                    scopeManager.requestScope(host, it) { isGranted ->
                        if (isGranted) {
                            // The listener is registered before recording starts so that a scope
                            // revoked mid-recording stops it.
                            registerScopeListener()
                            startRecording(event, callback)
                        } else {
                            scopeManager.authResultCallback("scope.record", isGranted)
                            authDeny(callback, event)
                        }
                    }
                }
            }
            "stopRecord" -> {
                stopRecording(param, callback)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // RecordHelper is reached through getInstance(), so its state and listeners outlive this
        // plugin unless stopped and cleared here.
        if (RecordHelper.getInstance().getState() != RecordHelper.RecordState.IDLE) {
            RecordHelper.getInstance().stop()
        }
        RecordHelper.getInstance().setRecordStateListener(null)
        RecordHelper.getInstance().setRecordResultListener(null)
        scopeManager.unregisterScopeChange()
    }

    private fun registerScopeListener() {
        scopeManager.registerScopeChange(object :
            AppletScopeManager.AppletScopeListener {
            override fun onScopeChanged(scopeBean: AppletScopeBean) {
                if (scopeBean.scope == "scope.record") {
                    if (scopeBean.isDisallow) {
                        // No callback is passed here, so a stop caused by revocation reports
                        // nothing through stopRecording.
                        stopRecording(JSONObject(), null)
                    }
                }
            }
        })
    }

    private fun startRecording(event: String, callback: ICallback) {
        if (recording) {
            callback.onFail(JSONObject().put("errMsg", "Recording in progress..."))
            return
        }
        // Set before the asynchronous permission flow, so a second startRecord during the prompt
        // fails with "Recording in progress...".
        recording = true
        askForPermissions(
            host.activity,
            Manifest.permission.RECORD_AUDIO
        ).onGranted {
            scopeManager.authResultCallback("scope.record", true)

            val recordConfig = RecordConfig()
            recordConfig.setSampleRate(8000)

            val sourceName = "auto"

            // sourceName is fixed to "auto", which matches no case, so DEFAULT is always selected.
            recordConfig.setAudioSource(
                when (sourceName) {
                    "mic" -> MediaRecorder.AudioSource.MIC
                    "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                    "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                    "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    else -> MediaRecorder.AudioSource.DEFAULT
                }
            )

            recordConfig.setRecordDir(tempDirProvider.getDirForWrite().absolutePath)
            val formatType = "mp3"
            // With formatType "mp3" the else branch picks MP3.
            recordConfig.setFormat(
                when (formatType) {
                    "PCM", "pcm" -> RecordConfig.RecordFormat.PCM
                    "wav" -> RecordConfig.RecordFormat.WAV
                    "aac" -> RecordConfig.RecordFormat.AAC
                    else -> RecordConfig.RecordFormat.MP3
                }
            )
            // MP3 records in mono; every other format would record in stereo.
            recordConfig.setChannelConfig(
                if (recordConfig.getFormat() === RecordConfig.RecordFormat.MP3) {
                    AudioFormat.CHANNEL_IN_MONO
                } else {
                    AudioFormat.CHANNEL_IN_STEREO
                }
            )

            // The min of 60000 and 600000 gives a fixed cap of 60000.
            val duration = Math.min(60000, 600000).toLong()
            recordConfig.setMaxDuration(duration)
            // Raw audio buffers are discarded; only the finished file is reported.
            RecordHelper.getInstance().setRecordDataListener(NoOpRecordDataCallback)
            RecordHelper.getInstance().setRecordStateListener(object : RecordStateListener {
                override fun onStateChange(state: RecordHelper.RecordState) {
                    // Only an AppHost is told about microphone use; other hosts get no usage
                    // notifications.
                    if (host is AppHost) {
                        if (state === RecordHelper.RecordState.RECORDING) {
                            host.notifyUsingRecord(instanceId)
                        } else {
                            host.cancelUsing(instanceId, true)
                        }
                    }
                }

                override fun onError(error: String?) {
                    if (host is AppHost) {
                        host.cancelUsing(instanceId, true)
                    }
                    // A null error message is sent as an empty errMsg.
                    callback.onFail(JSONObject().put("errMsg", error ?: ""))
                    recording = false
                }
            })
            RecordHelper.getInstance().setRecordResultListener(object : RecordResultListener {
                override fun onResult(file: File, duration: Long) {
                    val fileName = "finfile://${file.absolutePath.substringAfterLast("/")}"

                    callback.onSuccess(JSONObject().put("tempFilePath", fileName))
                    recording = false
                }
            })
            val fileDir: String = recordConfig.getRecordDir()
            val fileFormat: RecordConfig.RecordFormat = recordConfig.getFormat()
            // Built from the same directory and format just set on recordConfig, so the file
            // extension matches the encoder.
            val filePath: String? = createRecordFilePath(fileDir, fileFormat)
            RecordHelper.getInstance().start(filePath, recordConfig)

        }.onDenied { permissions ->
            scopeManager.authResultCallback("scope.record", false)
            unauthorized(callback, event, permissions)
            recording = false
        }.onDisallowByApplet {
            scopeManager.authResultCallback("scope.record", false)
            disableAuthorized(callback, event)
            recording = false
        }.go()
    }

    /**
     * Success is reported as soon as stop() is called; the file path reaches the applet through
     * the result listener set in startRecording.
     */
    private fun stopRecording(param: JSONObject, callback: ICallback?) {
        RecordHelper.getInstance().stop()
        callback?.onSuccess(JSONObject())
    }

    // Returns null when the record directory cannot be created.
    private fun createRecordFilePath(fileDir: String, format: RecordConfig.RecordFormat): String? {
        if (!AppFileUtils.createOrExistsDir(fileDir)) {
            Log.w(TAG, "文件夹创建失败：$fileDir")
            return null
        }
        // The name is "tmp_record_" followed by a yyyyMMdd_HH_mm_ss timestamp, so two recordings
        // started within the same second get the same name.
        val fileName = String.format(
            Locale.getDefault(),
            "tmp_record_%s",
            AppFileUtils.getNowString(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE))
        )
        // Joins directory, name and the extension supplied by the format into one path.
        return String.format(Locale.getDefault(), "%s/%s%s", fileDir, fileName, format.getExtension())
    }

}
