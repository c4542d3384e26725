/*
 * Implements the media bridge calls. It can save a local video into the public Downloads folder,
 * pick one media file and pass it to compressVideo on the executor, or record video through
 * CameraLauncher once scope authorization and runtime permissions are granted. Each small nested
 * class holds a callback plus the state it needs, so its method can be passed as a function
 * reference to the picker, the permission builder or the scope flow. Those methods report to
 * ICallback and, where a scope is involved, record grant or denial with AppletScopeManager before
 * reporting. The shared field compressEnabled is written from the "compressed" parameter just
 * before the picking or recording work continues.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.f.a.camera.CameraLauncher
import com.syvonix.lib.applet.f.a.camera.result.CaptureResultParser
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.video.compress.result.VideoCompressResult
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File
import org.json.JSONObject

/**
 * The host goes straight to BridgeHandler; the nested classes reach back through a MediaHandler
 * reference for context, appInfo, fileManager and executor.
 */
internal class MediaHandler(host: Host) : BridgeHandler(host) {
    /**
     * LazyThreadSafetyMode.NONE builds the map on first read without any locking.
     */
    private val rotationMap by lazy(LazyThreadSafetyMode.NONE) {
        mutableMapOf(
            "0" to "up",
            "90" to "right",
            "180" to "down",
            "270" to "left"
        )
    }

    /**
     * One field shared by every call on this handler, so the most recent picker or camera request
     * decides its value.
     */
    private var compressEnabled = false

    /**
     * Records a denial for the first requested scope before reporting the API as disabled;
     * requestScopeList must be non-empty or first() throws NoSuchElementException.
     */
    internal class ScopeDisableAction(
        private val scopeManager: AppletScopeManager,
        private val request: ScopeRequest,
        private val callback: ICallback,
        private val apiName: String) {
        operator fun invoke() {
            scopeManager.authResultCallback(request.requestScopeList.first().scope, false)
            callback.disableAuthorized(apiName)
        }
    }

    internal class ApiFailAction(
        private val callback: ICallback,
        private val apiName: String) {
        operator fun invoke() {
            callback.onFail(apiFail(this.apiName))
        }
    }

    internal class PermissionDeniedAction(
        private val callback: ICallback,
        private val apiName: String) {
        fun onPermissionDenied(deniedPermissions: Array<String>) {
            callback.unauthorized(apiName, deniedPermissions)
        }
    }

    internal class DisableAuthorizedAction(
        private val callback: ICallback,
        private val apiName: String) {
        operator fun invoke() {
            callback.disableAuthorized(apiName)
        }
    }

    /**
     * Same order as ScopeDisableAction: the first scope is marked denied, then the runtime
     * permissions that were refused are reported.
     */
    internal class PermissionDeniedScopeAction(
        private val scopeManager: AppletScopeManager,
        private val request: ScopeRequest,
        private val callback: ICallback,
        private val apiName: String) {
        fun onPermissionDenied(deniedPermissions: Array<String>) {
            scopeManager.authResultCallback(request.requestScopeList.first().scope, false)
            callback.unauthorized(apiName, deniedPermissions)
        }
    }

    /**
     * Marks the first scope as granted before saving, so the grant is recorded even if the save
     * then fails.
     */
    internal class ScopeAuthSaveAction(
        private val scopeManager: AppletScopeManager,
        private val request: ScopeRequest,
        private val saveAction: SaveVideoAction) {
        operator fun invoke() {
            scopeManager.authResultCallback(request.requestScopeList.first().scope, true)
            saveAction.invoke()
        }
    }

    internal class SaveVideoAction(
        private val mediaHandler: MediaHandler,
        private val params: JSONObject?,
        private val callback: ICallback) {

        /**
         * Each check below fails fast with a bare onFail() and returns, so at most one callback
         * fires per call.
         */
        operator fun invoke() {
            if (params == null || params.isEmpty()) {
            callback.onFail()
            return
        }

        val filePath = params.optString("filePath")
        if (TextUtils.isEmpty(filePath)) {
            callback.onFail()
            return
        }

        // Only app-virtual paths are accepted; a plain path such as "/sdcard/a.mp4" fails here
        // before any file lookup.
        if (!filePath.startsWith("finfile://")) {
            callback.onFail()
            return
        }

        val file = mediaHandler.fileManager.getLocalFile(mediaHandler.context, filePath)
        if (!file.exists()) {
            callback.onFail()
            return
        }

        // The type is taken from the resolved local file; for example "image/png" or an unknown
        // (empty) type is rejected.
        val mimeType = FileUtils.getMimeType(mediaHandler.context, Uri.fromFile(file))
        if (TextUtils.isEmpty(mimeType) || !mimeType.startsWith("video/")) {
            callback.onFail()
            return
        }

        // The target is the shared public Downloads directory, which is created if it does not
        // exist yet.
        val downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!downloadPath.exists()) {
            downloadPath.mkdirs()
        }
        // The name is the current epoch milliseconds followed by whatever
        // FileUtils.getFileExtension returns for the source path.
        val fileName = "${System.currentTimeMillis()}${FileUtils.getFileExtension(filePath)}"
        val savedFile = FileUtils.saveToDirectory(mediaHandler.context, file, downloadPath, fileName, mimeType)
        // Success carries no payload; a null from saveToDirectory is the only failure signal at
        // this step.
        if (savedFile != null) {
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }
}

    /**
     * Wraps one picker request; the three nested handlers keep a back-reference so they can reach
     * callback, params, apiName and mediaHandler.
     */
    internal class ChooseMediaAction(
        private val mediaHandler: MediaHandler,
        private val handler: IMediaPickerAppletHandler,
        private val list: List<String>,
        private val callback: ICallback,
        private val params: JSONObject,
        private val apiName: String
    ) {
        operator fun invoke() {
            handler.chooseMedia(
                mediaHandler.context,
                mediaHandler.appInfo.appId,
                1,
                false,
                list,
                MediaChooseCallback(this)::onMediaChosen,
                MediaChooseCancelAction(this)::invoke,
                MediaChooseDeniedAction(this)::onPermissionDenied
            )
        }

        class MediaChooseCallback(private val chooseAction: ChooseMediaAction) {
            /**
             * A null or empty selection counts as failure; otherwise only the first FileInfo is
             * used.
             */
            fun onMediaChosen(upload: Boolean, selectedList: List<FileInfo>?) {
                if (selectedList == null || selectedList.isEmpty()) {
                    chooseAction.callback.onFail()
                    return
                }
                val fileInfo = selectedList.first()
                // Written before the task is queued, so compressVideo reads the value from this
                // request.
                chooseAction.mediaHandler.compressEnabled = chooseAction.params.optBoolean("compressed")
                // Hands the work to the shared executor, so compressVideo runs off the thread that
                // delivered the picker result.
                chooseAction.mediaHandler.executor.execute(ChosenFileTask(this, fileInfo))
            }

            internal class ChosenFileTask(
                private val callback: MediaChooseCallback, private val file: FileInfo) : Runnable {

                override fun run() {
                    val chooseAction = callback.chooseAction
                    chooseAction.mediaHandler.compressVideo(file, chooseAction.callback)
                }
            }
        }

        internal class MediaChooseCancelAction(private val chooseAction: ChooseMediaAction) {
            operator fun invoke() {
                chooseAction.callback.cancelAsFail()
            }
        }

        internal class MediaChooseDeniedAction(private val chooseAction: ChooseMediaAction) {
            fun onPermissionDenied(deniedPermissions: Array<String>) {
                val action = chooseAction
                action.callback.unauthorized(action.apiName, deniedPermissions)
            }
        }
    }

    private class CompressResultHandler(private val callback: ICallback) {
        fun onCompressed(compressResult: VideoCompressResult) {
            val file = compressResult.file
            val json = JSONObject()
            json.put("tempFilePath", "finfile://${file.name}")
            json.put("size", file.length() / 1024)
            callback.onSuccess(json)
        }

    }

    private class CompressErrorHandler(private val callback: ICallback) {
        fun onCompressError(throwable: Throwable) {
            // Always tagged as "compressVideo", whatever API started the work.
            callback.onFail(apiFail("compressVideo", throwable))
        }

    }

    private class SuccessResultHandler(private val callback: ICallback) {
        fun onResult(result: JSONObject) {
            callback.onSuccess(result)
        }

    }

    private class ErrorHandler(private val callback: ICallback) {
        fun onError(error: Throwable) {
            // The stack trace goes only to the log; the caller gets a bare onFail() with no error
            // details.
            error.printStackTrace()
            callback.onFail()
        }

    }

    /**
     * Runs after the camera scope prompt; a refusal stops there, and a grant goes on to ask for
     * the OS permissions.
     */
    internal class CameraAuthHandler(
        private val mediaHandler: MediaHandler,
        private val params: JSONObject,
        private val scopeManager: AppletScopeManager,
        private val captureKey: String,
        private val callback: ICallback,
        private val apiName: String) {
        fun onAuthResult(isAuthorize: Boolean) {
            if (isAuthorize) {
                // Defaults apply when keys are absent: "back" camera and maxDuration 60.
                val camera = params.optString("camera", "back")
                val _maxDuration: Int = params.optInt("maxDuration", 60)
                mediaHandler.compressEnabled = params.optBoolean("compressed")
                // CAMERA and RECORD_AUDIO are requested together; grant, denial and applet-level
                // disallow each map to one nested action.
                mediaHandler.context.askForPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO")
                        .onGranted(CameraRecordAction(this, camera, _maxDuration)::invoke)
                        .onDenied(CameraDeniedAction(this)::onPermissionDenied)
                        .onDisallowByApplet(CameraDisallowAction(this)::invoke)
                        .go()
            } else {
                // Denial at the scope level is recorded and reported with authDeny, unlike the
                // unauthorized and disableAuthorized paths used after the permission request.
                scopeManager.authResultCallback("scope.camera", false)
                callback.authDeny(apiName)
            }
        }

        internal class CameraRecordAction(
            private val authHandler: CameraAuthHandler, private val camera: String, private val maxDuration: Int) {
            operator fun invoke() {
                // The scope.camera grant is recorded only after both OS permissions are granted.
                authHandler.scopeManager.authResultCallback("scope.camera", true)
                val cameraLauncher = CameraLauncher(authHandler.mediaHandler.context)
                cameraLauncher.setCaptureType("VIDEO")
                // The front camera is used only when camera is exactly "front".
                cameraLauncher.setCompress(camera == "front")
                // The longest recording in milliseconds: maxDuration times 1000, so the default 60
                // gives 60000.
                cameraLauncher.setMaxCount(maxDuration * 1000)
                // Recordings go into the directory fileManager returns for writing.
                val storedDirPath = authHandler.mediaHandler.fileManager.getDirForWrite().absolutePath
                cameraLauncher.setStoredDirPath(storedDirPath)
                // 1020 is the request code of the video recording result
                cameraLauncher.capture(authHandler.captureKey, 1020)
            }

        }

        /**
         * Marks scope.camera denied, then lists the refused permissions to the caller.
         */
        internal class CameraDeniedAction(private val authHandler: CameraAuthHandler) {
            fun onPermissionDenied(deniedPermissions: Array<String>) {
                val scopeManager = authHandler.scopeManager
                scopeManager.authResultCallback("scope.camera", false)
                authHandler.callback.unauthorized(authHandler.apiName, deniedPermissions)
            }

        }

        /**
         * Marks scope.camera denied, then reports the API as disabled for this applet.
         */
        internal class CameraDisallowAction(private val authHandler: CameraAuthHandler) {
            operator fun invoke() {
                val scopeManager = authHandler.scopeManager
                scopeManager.authResultCallback("scope.camera", false)
                authHandler.callback.disableAuthorized(authHandler.apiName)
            }

        }
    }

    private val pickerHandler: SystemMediaPicker by lazy {
        SystemMediaPicker(context, executor) { fileManager.getDirForWrite() }
    }

    /**
     * The chooseVideo call waiting for the camera (request 1020).
     */
    private var cameraCallback: ICallback? = null

    /**
     * chooseVideo {sourceType, compressed, camera, maxDuration} → {tempFilePath, size}: one video
     * from the album (media picker), or recorded when the camera is the only source.
     */
    fun chooseVideo(apiName: String, params: JSONObject, callback: ICallback) {
        val sourceType = params.optJSONArray("sourceType")
        if (sourceType != null && sourceType.length() == 1 && sourceType.optString(0) == "camera") {
            val scopeManager = AppletScopeManager(context, appInfo.appId)
            val request = ScopeRequest().apply { addScope("scope.camera") }
            cameraCallback = callback
            val authHandler = CameraAuthHandler(this, params, scopeManager, appInfo.appId, callback, apiName)
            scopeManager.requestScope(host, request, authHandler::onAuthResult)
        } else {
            ChooseMediaAction(this, pickerHandler, listOf("video"), callback, params, apiName)()
        }
    }

    /**
     * saveVideoToPhotosAlbum {filePath}: asks for scope.writePhotosAlbum first.
     */
    fun saveVideoToPhotosAlbum(apiName: String, params: JSONObject, callback: ICallback) {
        val scopeManager = AppletScopeManager(context, appInfo.appId)
        val request = ScopeRequest().apply { addScope("scope.writePhotosAlbum") }
        scopeManager.requestScope(host, request) { granted ->
            if (granted) {
                val action = ScopeAuthSaveAction(scopeManager, request, SaveVideoAction(this, params, callback))
                executor.execute { action() }
            } else {
                ScopeDisableAction(scopeManager, request, callback, apiName)()
            }
        }
    }

    /**
     * getVideoInfo {src} → {orientation, type, duration (s), size (KB), width, height, fps,
     * bitrate (kbps)}.
     */
    fun getVideoInfo(params: JSONObject, callback: ICallback) {
        val file = fileManager.getLocalFile(context, params.optString("src"))
        if (!file.isFile) {
            ApiFailAction(callback, "getVideoInfo")()
            return
        }
        executor.execute {
            val retriever = MetadataRetrieverFactory()
            try {
                retriever.setDataSource(file.absolutePath)
                fun meta(key: Int) = retriever.extractMetadata(key)
                val rotation = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: "0"
                val result = JSONObject()
                    .put("orientation", rotationMap[rotation] ?: "up")
                    .put("type", FileUtils.getFileExtension(file.name).removePrefix("."))
                    .put("duration", (meta(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000.0)
                    .put("size", file.length() / 1024)
                    .put("width", meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0)
                    .put("height", meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0)
                    .put("fps", meta(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.toFloatOrNull()?.toInt() ?: 0)
                    .put("bitrate", (meta(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull() ?: 0L) / 1000)
                SuccessResultHandler(callback).onResult(result)
            } catch (e: Exception) {
                ErrorHandler(callback).onError(e)
            } finally {
                retriever.release()
            }
        }
    }

    /**
     * A plain stand-in for the video compressor that compressEnabled was set for, which isn't in
     * the tree (only its result type is): re-encoding video is device-only work that no package
     * served here does. It puts the chosen or recorded video, unchanged, into the temp directory as
     * "tmp_video_<time>" and answers {tempFilePath, size (KB)}; "compressed" changes nothing.
     */
    fun compressVideo(fileInfo: FileInfo, callback: ICallback) {
        try {
            val src = File(fileInfo.path)
            val dest = File(fileManager.getDirForWrite(), "tmp_video_${System.currentTimeMillis()}${FileUtils.getFileExtension(src.name)}")
            src.copyTo(dest, true)
            CompressResultHandler(callback).onCompressed(VideoCompressResult(dest))
        } catch (e: Exception) {
            CompressErrorHandler(callback).onCompressError(e)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (pickerHandler.onActivityResult(requestCode, resultCode, data)) return
        if (requestCode != 1020) return
        val callback = cameraCallback ?: return
        cameraCallback = null
        val photo = if (resultCode == Activity.RESULT_OK) CaptureResultParser.fromIntent(data) else null
        if (photo == null) {
            callback.cancelAsFail()
            return
        }
        executor.execute { compressVideo(FileInfo(photo.path), callback) }
    }

    /**
     * Each invoke builds a new MediaMetadataRetriever; nothing is cached or shared between calls.
     */
    object MetadataRetrieverFactory {
        operator fun invoke(): MediaMetadataRetriever {
            return MediaMetadataRetriever()
        }
    }
}
