/*
 * Routes four media calls for an applet: chooseMedia is handled here, and the other three go to a
 * lazily created MediaHandler, which also supplies the executor and the file manager. chooseMedia
 * either asks for the camera scope through CameraPermissionHandler, or runs ChooseMediaAlbumTask
 * over the built-in SystemMediaPicker. The album path and a camera result under request 1022 both
 * end in handleResult on the executor, which writes the temp files and collects their metadata.
 * maxCount, sizeType and isOriginal are set before handleResult runs and are read there, so a new
 * chooseMedia call replaces them. Activity results go to the picker first, then the camera branch,
 * then MediaHandler.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.f.a.camera.result.CaptureResultParser
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MatrixUtils
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/**
 * ## 媒体
 * - chooseMedia: images and/or videos from the album (media picker) or the camera →
 *   {tempFiles:[{tempFilePath, size, fileType, duration, width, height, thumbTempFilePath}], type}
 * - chooseVideo, saveVideoToPhotosAlbum, getVideoInfo: through [MediaHandler]
 */
class MediaModule(private val host: Host) : BaseApi(host.activity) {

    /**
     * Created on first access; executor and dirProvider both read through it, so touching either
     * one creates it.
     */
    private val mediaHandler by lazy { MediaHandler(host) }

    internal val activity: Activity
        get() = host.activity

    internal val appConfig: AppConfig
        get() = host.appConfig

    /**
     * Set by chooseMedia to a value within 1..9 and read by ChooseMediaAlbumTask when it opens the
     * picker.
     */
    internal var maxCount = 9

    /**
     * The picker's "original" answer: chosen images are compressed unless it is set (and
     * "compressed" is allowed by sizeType).
     */
    internal var isOriginal = false

    /**
     * Falls back to both types when the sizeType parameter is missing or empty; handleResult
     * compresses images only if it contains "compressed".
     */
    private var sizeType: List<String> = listOf("original", "compressed")

    internal val executor: Executor
        get() = mediaHandler.executor

    internal val dirProvider: BridgeHandler.FileManager
        get() = mediaHandler.fileManager

    /**
     * Built on first use; its directory lambda asks dirProvider again for each copied file.
     */
    private val pickerHandler: SystemMediaPicker by lazy {
        SystemMediaPicker(activity, executor) { dirProvider.getDirForWrite() }
    }

    /**
     * The chooseMedia call waiting for the camera (request 1022).
     */
    private var cameraCallback: ICallback? = null

    override fun apis(): Array<String> = arrayOf("chooseMedia", "chooseVideo", "saveVideoToPhotosAlbum", "getVideoInfo")

    /**
     * Unknown event names fail with no message.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "chooseMedia" -> chooseMedia(event, param, callback)
            "chooseVideo" -> mediaHandler.chooseVideo(event, param, callback)
            "saveVideoToPhotosAlbum" -> mediaHandler.saveVideoToPhotosAlbum(event, param, callback)
            "getVideoInfo" -> mediaHandler.getVideoInfo(param, callback)
            else -> callback.onFail()
        }
    }

    private fun chooseMedia(apiName: String, param: JSONObject, callback: ICallback) {
        // A count of 20 becomes 9 and a count of 0 becomes 1; a missing or empty mediaType means
        // ["image","video"].
        maxCount = param.optInt("count", 9).coerceIn(1, 9)
        val mediaType = param.optJSONArray("mediaType")?.toStringList()?.takeIf { it.isNotEmpty() }
            ?: listOf("image", "video")
        // Kept nullable so the album task can tell a missing sizeType apart from a given one.
        val sizeTypes = param.optJSONArray("sizeType")?.toStringList()?.takeIf { it.isNotEmpty() }
        sizeType = sizeTypes ?: listOf("original", "compressed")
        val sourceType = param.optJSONArray("sourceType")?.toStringList().orEmpty()
        // Only a sourceType of exactly ["camera"] uses the camera; anything else, including an
        // empty list, opens the album picker.
        if (sourceType.size == 1 && sourceType[0] == "camera") {
            val manager = AppletScopeManager(activity, appConfig.appId)
            val request = ScopeRequest().apply { addScope("scope.camera") }
            // Stored before the scope request so the result under request 1022 can find the
            // caller.
            cameraCallback = callback
            manager.requestScope(
                host, request,
                CameraPermissionHandler(
                    this, manager, mediaType, param.optInt("maxDuration", 10),
                    param.optString("camera", "back"), appConfig.appId, callback, apiName
                )
            )
        } else {
            // The album task is built and invoked at once; its result comes back asynchronously.
            ChooseMediaAlbumTask(this, pickerHandler, sizeTypes, mediaType, callback, apiName)()
        }
    }

    /**
     * Runs on the executor: copies each chosen file into the temp directory (compressing images
     * unless the original was asked for) and answers through ChooseMediaSuccessHandler, or
     * ChooseMediaErrorHandler when a file can't be read.
     */
    internal fun handleResult(files: List<FileInfo>, callback: ICallback) {
        try {
            val dir = dirProvider.getDirForWrite()
            val tempFiles = JSONArray()
            val types = linkedSetOf<String>()
            files.forEachIndexed { index, info ->
                val src = File(info.path)
                // The kind is taken from the file URI's MIME type, and anything not starting with
                // "video/" is treated as an image.
                val isVideo = FileUtils.getMimeType(activity, Uri.fromFile(src)).startsWith("video/")
                // One stamp is shared by the media file and its thumbnail, so the two names match.
                val stamp = "${System.currentTimeMillis()}_$index"
                val dest = File(dir, "tmp_media_$stamp${FileUtils.getFileExtension(src.name)}")
                // Compression is skipped for videos, GIFs, when the original was chosen, and when
                // sizeType leaves out "compressed".
                val shrink = !isVideo && !isOriginal && sizeType.contains("compressed") && !FileUtils.isGif(src.path)
                // When compression is tried and returns false, the file is copied unchanged
                // instead.
                if (!shrink || !compressImage(src, dest)) {
                    src.copyTo(dest, true)
                }
                val item = JSONObject()
                    .put("tempFilePath", "finfile://${dest.name}")
                    .put("size", dest.length())
                    .put("fileType", if (isVideo) "video" else "image")
                if (isVideo) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(dest.absolutePath)
                        // Duration metadata is in milliseconds: 12345 gives 12.345 seconds, and
                        // missing or unparsable values give 0.
                        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                        item.put("duration", duration / 1000.0)
                            .put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0)
                            .put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0)
                        // When frameAtTime returns null, no thumbTempFilePath is added to the
                        // item.
                        retriever.frameAtTime?.let { frame ->
                            val thumb = File(dir, "tmp_thumb_$stamp.jpg")
                            FileUtils.saveBitmap(thumb, frame, Bitmap.CompressFormat.JPEG, 80)
                            item.put("thumbTempFilePath", "finfile://${thumb.name}")
                        }
                    } finally {
                        // Released in finally, so the retriever is freed even when reading
                        // metadata throws.
                        retriever.release()
                    }
                } else {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // Dimensions come from the written copy, so a compressed image reports the
                    // size of its output.
                    BitmapFactory.decodeFile(dest.absolutePath, bounds)
                    item.put("width", bounds.outWidth).put("height", bounds.outHeight)
                }
                // The linked set keeps first-seen order without duplicates: image, video, image
                // gives [image, video].
                types.add(if (isVideo) "video" else "image")
                tempFiles.put(item)
            }
            // The set is empty only when no files were passed, which fails with no message.
            if (types.isEmpty()) {
                callback.onFail()
                return
            }
            ChooseMediaSuccessHandler(types, callback)(tempFiles)
        } catch (e: Throwable) {
            ChooseMediaErrorHandler(callback)(e)
        }
    }

    /**
     * Decodes only the bounds and passes the original width and height to
     * MatrixUtils.compressBitmap with JPEG quality 80; a false result makes handleResult copy
     * instead.
     */
    private fun compressImage(src: File, dest: File): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.absolutePath, bounds)
        return MatrixUtils.compressBitmap(
            filePath = src.absolutePath,
            destFileName = dest.absolutePath,
            width = bounds.outWidth,
            height = bounds.outHeight,
            format = Bitmap.CompressFormat.JPEG,
            quality = 80
        )
    }

    /**
     * Order matters: the picker claims request 1017 first, this class handles 1022, and everything
     * else goes to MediaHandler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        if (pickerHandler.onActivityResult(requestCode, resultCode, data)) return
        if (requestCode == REQUEST_CAMERA) {
            // A camera result with no waiting call is ignored; the field is cleared before
            // answering so a repeated result can't answer twice.
            val cb = cameraCallback ?: return
            cameraCallback = null
            val photo = if (resultCode == Activity.RESULT_OK) CaptureResultParser.fromIntent(data) else null
            if (photo == null) {
                cb.cancelAsFail()
                return
            }
            // A captured photo is never treated as original, so it is compressed unless sizeType
            // leaves out "compressed".
            isOriginal = false
            executor.execute { handleResult(listOf(FileInfo(photo.path)), cb) }
            return
        }
        mediaHandler.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Drops only the waiting camera call, so a later camera result is ignored.
     */
    override fun onDestroy() {
        cameraCallback = null
    }

    /**
     * Reads each entry through optString, keeping the array's order and length.
     */
    private fun JSONArray.toStringList(): List<String> = (0 until length()).map { optString(it) }

    companion object {
        private const val REQUEST_CAMERA = 1022
    }
}

/**
 * chooseMedia from the album: the picker's files go to [MediaModule.handleResult] on the executor;
 * no file fails, a cancel fails as cancel, a refused permission as unauthorized.
 */
internal class ChooseMediaAlbumTask(
    private val owner: MediaModule,
    private val handler: IMediaPickerAppletHandler,
    private val types: List<String>?,
    private val filters: List<String>,
    private val callback: ICallback,
    private val apiName: String
) : () -> Unit {
    /**
     * The check box for the original is shown when sizeType is absent or has two entries;
     * ["compressed"] alone gives a size of 1, which hides it.
     */
    override fun invoke() {
        handler.chooseMedia(
            owner.activity,
            owner.appConfig.appId,
            owner.maxCount,
            (types?.size ?: 2) == 2,
            filters,
            { isOriginal, tempFiles ->
                if (tempFiles == null || tempFiles.isEmpty()) {
                    callback.onFail()
                } else {
                    // Stored before the copy is queued, because handleResult reads isOriginal to
                    // decide on compression.
                    owner.isOriginal = isOriginal
                    owner.executor.execute {
                        owner.handleResult(tempFiles, callback)
                    }
                }
            },
            { cancelAsFail(callback) },
            { unauthorized(callback, apiName, it) }
        )
    }
}
