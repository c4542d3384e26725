/*
 * Serves an applet's image calls. chooseImage either asks for the camera scope through a
 * CameraAuthHandler, or runs ChooseMediaTask over the lazily built SystemMediaPicker; picked or
 * captured files end in handleChosenFiles, which copies or compresses them into the write
 * directory. previewImage and previewMedia resolve URLs and start MediaViewerActivity,
 * compressImage works out target sizes and hands off to CompressImageTask, and cropImage launches
 * the system crop intent. The waiting camera and crop calls sit in fields until onActivityResult.
 * It offers each result to the picker first, then matches request 1018 or 1019 and clears the
 * field before answering.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.content.FileProvider
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseCallbackApi.ApiCallback
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.f.a.camera.result.CaptureResultParser
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MatrixUtils
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The image APIs of ImageModule: chooseImage (album through the media picker, or the camera),
 * previewImage / previewMedia (the media viewer), compressImage, saveImageToPhotosAlbum and
 * editImage / cropImage (the system crop screen). Results are written into the applet's temp
 * directory and answered as finfile:// paths.
 */
internal class MediaApiHandler(host: Host) : BridgeHandler(host) {

    /**
     * Whether the chosen images are compressed: set from the picker's "original" answer.
     */
    var compress = false

    /**
     * Set only by onDestroy and read through isDestroyed; nothing resets it, so once destroyed the
     * handler stays destroyed.
     */
    private var destroyed = false

    /**
     * Image limit of the latest chooseImage call, always within 1..9; other code reads it through
     * getMaxCount in the companion.
     */
    private var maxCount = 9

    /**
     * sizeType of the latest chooseImage call, falling back to both types when the parameter is
     * missing or empty; handleChosenFiles compresses only if it contains "compressed".
     */
    private var sizeType: List<String> = SIZE_TYPES

    /**
     * The chooseImage call waiting for the camera (request 1018), and the crop call waiting for the
     * crop screen.
     */
    private var cameraCallback: ICallback? = null
    private var cropCallback: ICallback? = null
    /**
     * Output file made before the crop screen starts; onActivityResult answers with it only when
     * it has bytes, and otherwise deletes it.
     */
    private var cropOutput: File? = null

    /**
     * Built on first use. Its directory lambda asks fileManager again each time a file is copied,
     * so the write directory is looked up per file.
     */
    private val pickerHandler: SystemMediaPicker by lazy {
        SystemMediaPicker(context, executor) { fileManager.getDirForWrite() }
    }

    fun isDestroyed(): Boolean = destroyed

    /**
     * Only a sourceType of exactly ["camera"] uses the camera; a missing, empty or mixed list such
     * as ["album","camera"] opens the picker. A count of 15 becomes 9 and a count of 0 becomes 1.
     */
    fun chooseImage(apiName: String, param: JSONObject, callback: ApiCallback) {
        maxCount = param.optInt("count", 9).coerceIn(1, 9)
        val sizeTypeArray = param.optJSONArray("sizeType")
        sizeType = sizeTypeArray?.toStringList()?.takeIf { it.isNotEmpty() } ?: SIZE_TYPES
        val sourceType = param.optJSONArray("sourceType")?.toStringList().orEmpty()
        if (sourceType.size == 1 && sourceType[0] == "camera") {
            val manager = AppletScopeManager(context, appInfo.appId)
            val request = ScopeRequest().apply { addScope("scope.camera") }
            // Stored before the scope request so the camera result under request 1018 can find the
            // caller.
            cameraCallback = callback
            val authHandler = CameraAuthHandler(this, manager, param.optString("camera", "back"), callback, apiName)
            manager.requestScope(host, request, authHandler::handleAuthResult)
        } else {
            // Passes the raw sizeType array, which may be null, not the defaulted list stored
            // above.
            ChooseMediaTask(this, pickerHandler as IMediaPickerAppletHandler, sizeTypeArray, listOf("image"), callback, apiName)()
        }
    }

    /**
     * Copies (or, when [compress] is on and "compressed" is allowed, compresses) the chosen images
     * into the temp directory and answers {tempFilePaths, tempFiles:[{path, size}]}.
     */
    fun handleChosenFiles(files: List<FileInfo>, callback: ICallback) {
        // Compression needs both the picker's answer in compress and "compressed" in sizeType;
        // with sizeType ["original"] every file is copied as it is.
        val shrink = compress && sizeType.contains("compressed")
        val dir = fileManager.getDirForWrite()
        val paths = JSONArray()
        val tempFiles = JSONArray()
        files.forEachIndexed { index, info ->
            val src = File(info.path)
            // Entries that aren't regular files are skipped without notice; the call fails only
            // when none is left.
            if (!src.isFile) return@forEachIndexed
            // The index keeps names apart within one batch even when the millisecond value
            // repeats.
            val dest = File(dir, "tmp_image_${System.currentTimeMillis()}_$index${FileUtils.getFileExtension(src.name)}")
            // GIFs are never recompressed, and a compression that returns false falls back to the
            // plain copy below.
            val written = if (shrink && !FileUtils.isGif(src.absolutePath)) compressInto(src, dest) else false
            if (!written) {
                // A tmp_ file already in the same directory is renamed instead of copied, so it
                // doesn't end up stored twice.
                if (src.parentFile == dest.parentFile && src.name.startsWith("tmp_")) src.renameTo(dest)
                else src.copyTo(dest, true)
            }
            val path = "finfile://${dest.name}"
            paths.put(path)
            tempFiles.put(JSONObject().put("path", path).put("size", dest.length()))
        }
        // Fails with no message when every entry was skipped.
        if (paths.length() == 0) {
            callback.onFail()
        } else {
            callback.onSuccess(JSONObject().put("tempFilePaths", paths).put("tempFiles", tempFiles))
        }
    }

    /**
     * Decodes only the bounds, no pixels, and passes the original width and height to
     * MatrixUtils.compressBitmap with JPEG quality 80. The Boolean result tells handleChosenFiles
     * whether to fall back to a copy.
     */
    private fun compressInto(src: File, dest: File): Boolean {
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

    fun previewImage(param: JSONObject, callback: ICallback) {
        val urls = param.optJSONArray("urls")?.toStringList().orEmpty()
        if (urls.isEmpty()) {
            callback.onFail()
            return
        }
        // A missing or unknown current URL gives -1 from indexOf, which is raised to 0 so the
        // viewer opens at the first image.
        val current = urls.indexOf(param.optString("current")).coerceAtLeast(0)
        openViewer(urls.map { it to "image" }, current, callback)
    }

    fun previewMedia(param: JSONObject, callback: ICallback) {
        val sources = param.optJSONArray("sources")
        // A null sources array counts as length 0. Entries that aren't objects are dropped by
        // mapNotNull, entries with an empty url by the filter, and type defaults to "image".
        val list = (0 until (sources?.length() ?: 0)).mapNotNull { i ->
            sources?.optJSONObject(i)?.let { it.optString("url") to it.optString("type", "image") }
        }.filter { it.first.isNotEmpty() }
        if (list.isEmpty()) {
            callback.onFail()
            return
        }
        // Unlike previewImage, current is an index used as given and isn't checked against the
        // list size.
        openViewer(list, param.optInt("current", 0), callback)
    }

    /**
     * Network URLs pass through unchanged; anything else becomes a local absolute path through
     * appInfo. Success is answered as soon as the activity starts, not when the viewer closes.
     */
    private fun openViewer(items: List<Pair<String, String>>, current: Int, callback: ICallback) {
        val sources = JSONArray()
        items.forEach { (url, type) ->
            val local = if (URLUtil.isNetworkUrl(url)) url else appInfo.getLocalFileAbsolutePath(context, url)
            sources.put(JSONObject().put("url", local).put("type", type))
        }
        val intent = Intent(context, MediaViewerActivity::class.java)
            .putExtra(MediaViewerActivity.EXTRA_SOURCES, sources.toString())
            .putExtra(MediaViewerActivity.EXTRA_CURRENT, current)
        context.startActivity(intent)
        callback.onSuccess(null)
    }

    /**
     * {src, quality (0-100, default 80), compressedWidth, compressedHeight} → {tempFilePath}.
     * With only one side given the other keeps the aspect ratio.
     */
    fun compressImage(param: JSONObject, callback: ICallback) {
        val src = param.optString("src")
        if (src.isBlank()) {
            callback.fail("src is empty")
            return
        }
        val srcPath = appInfo.getLocalFileAbsolutePath(context, src)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(srcPath, bounds)
        val origWidth = bounds.outWidth
        val origHeight = bounds.outHeight
        var width = param.optInt("compressedWidth", 0)
        var height = param.optInt("compressedHeight", 0)
        // The original size is kept when neither side is given or the bounds couldn't be read. For
        // example, a 4000x3000 image with only compressedWidth 800 gets height 3000*800/4000 =
        // 600.
        if (width <= 0 && height <= 0 || origWidth <= 0 || origHeight <= 0) {
            width = origWidth
            height = origHeight
        } else if (width <= 0) {
            // Long arithmetic stops origWidth*height from overflowing Int before the division;
            // 4000x3000 with only compressedHeight 300 gives width 4000*300/3000 = 400.
            width = (origWidth.toLong() * height / origHeight).toInt()
        } else if (height <= 0) {
            height = (origHeight.toLong() * width / origWidth).toInt()
        }
        // Out-of-range quality is clamped: 150 becomes 100 and -5 becomes 0.
        val quality = param.optInt("quality", 80).coerceIn(0, 100)
        val dest = File(fileManager.getDirForWrite(), "tmp_compress_${System.currentTimeMillis()}.jpg")
        // Sizes, quality, the original bounds and the finfile path to answer with all go to
        // CompressImageTask, which is run through runAsync, with the sizes held in IntRef holders.
        runAsync(
            task = CompressImageTask(
                this, srcPath, dest.absolutePath, Ref.IntRef().apply { element = width },
                Ref.IntRef().apply { element = height }, Bitmap.CompressFormat.JPEG, quality, callback,
                "finfile://${dest.name}", origWidth, origHeight
            )
        )
    }

    fun saveImageToPhotosAlbum(
        apiName: String,
        param: JSONObject,
        scopeManager: AppletScopeManager,
        request: ScopeRequest,
        callback: ICallback
    ) {
        // The save task is wrapped in ScopeAuthorizedAction with the given scope request and run
        // on the executor rather than on the caller's thread.
        val action = ScopeAuthorizedAction(scopeManager, request, SaveImageToAlbumTask(this, param, callback))
        executor.execute { action() }
    }

    /**
     * {src, cropScale ("1:1", "16:9", ...; fixedCrop only)} → {tempFilePath}, through the system
     * crop screen.
     */
    fun cropImage(mode: String, param: JSONObject, callback: ICallback) {
        // A missing source, or one that isn't a file, fails with "file not found" before any
        // output file is made.
        val src = fileManager.getLocalFile(context, param.optString("src"))
        if (!src.isFile) {
            callback.fail("file not found")
            return
        }
        val output = File(fileManager.getDirForWrite(), "tmp_crop_${System.currentTimeMillis()}.jpg")
        // Source and output URIs both use one FileProvider authority built from the package name,
        // and the read/write grant flags let the crop app open them.
        val authority = context.packageName + ".easyphotos.fileprovider"
        val intent = Intent("com.android.camera.action.CROP")
            .setDataAndType(FileProvider.getUriForFile(context, authority, src), "image/*")
            .putExtra("crop", "true")
            .putExtra("return-data", false)
            .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, authority, output))
            .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (mode == "fixedCrop") {
            // Parses "W:H". "16:9" gives aspectX 16 and aspectY 9, while "abc" or "0:1" sets no
            // aspect and leaves the crop free.
            val scale = param.optString("cropScale", "1:1").split(":").mapNotNull { it.trim().toIntOrNull() }
            if (scale.size == 2 && scale[0] > 0 && scale[1] > 0) {
                intent.putExtra("aspectX", scale[0]).putExtra("aspectY", scale[1])
            }
        }
        // Created empty before launch so the output URI points at an existing file; if it is still
        // empty afterwards, the crop counts as failed.
        output.createNewFile()
        cropCallback = callback
        cropOutput = output
        // When no activity takes the crop intent, the stored call, the output field and the file
        // are undone, and the call fails.
        try {
            callback.startActivityForResult(intent, REQUEST_CROP)
        } catch (e: Exception) {
            cropCallback = null
            cropOutput = null
            output.delete()
            callback.fail("crop not supported")
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        // The picker gets the first look at every result; only results it doesn't claim reach the
        // request-code switch.
        if (pickerHandler.onActivityResult(requestCode, resultCode, data)) return
        when (requestCode) {
            REQUEST_CAMERA -> {
                // A result with no waiting call is ignored. The field is cleared before answering,
                // so a repeated result can't answer twice.
                val cb = cameraCallback ?: return
                cameraCallback = null
                val photo = if (resultCode == Activity.RESULT_OK) CaptureResultParser.fromIntent(data) else null
                if (photo == null) {
                    cb.cancelAsFail()
                    return
                }
                // A captured photo is always treated as compressible, still subject to sizeType.
                compress = true
                executor.execute { handleChosenFiles(listOf(FileInfo(photo.path)), cb) }
            }
            REQUEST_CROP -> {
                // Falls back to the callback passed in when no crop call is stored.
                val cb = cropCallback ?: callback ?: return
                val output = cropOutput
                cropCallback = null
                cropOutput = null
                // RESULT_OK alone isn't enough: the output must hold bytes, since it was created
                // empty.
                if (resultCode == Activity.RESULT_OK && output != null && output.length() > 0) {
                    cb.onSuccess(JSONObject().put("tempFilePath", "finfile://${output.name}"))
                } else {
                    output?.delete()
                    cb.cancelAsFail()
                }
            }
        }
    }

    /**
     * Drops both waiting calls, so results that arrive later are ignored.
     */
    fun onDestroy() {
        destroyed = true
        cameraCallback = null
        cropCallback = null
    }

    /**
     * Reads each entry through optString, keeping the array's order and length.
     */
    private fun JSONArray.toStringList(): List<String> = (0 until length()).map { optString(it) }

    companion object {
        private val SIZE_TYPES = listOf("original", "compressed")
        private const val REQUEST_CAMERA = 1018
        private const val REQUEST_CROP = 1019

        /**
         * Accessors that take the handler, so code outside the class can read its context, app id,
         * maxCount and file manager.
         */
        fun getActivity(handler: MediaApiHandler): Activity = handler.context

        fun getCallbackKey(handler: MediaApiHandler): String = handler.appInfo.appId

        fun getMaxCount(handler: MediaApiHandler): Int = handler.maxCount

        fun getFileManager(handler: MediaApiHandler): BridgeHandler.FileManager = handler.fileManager
    }
}

/**
 * ImageModuleHandler is only another name for MediaApiHandler; both refer to one type.
 */
internal typealias ImageModuleHandler = MediaApiHandler
