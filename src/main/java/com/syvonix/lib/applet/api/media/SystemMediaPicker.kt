/*
 * Implements the media-picker interface on top of the system document picker. chooseMedia builds a
 * GET_CONTENT intent from the requested types, keeps one pending request and starts the screen.
 * onActivityResult claims request 1017, collects the chosen URIs and copies them on the executor
 * before calling back. Only one request is held at a time, so a second chooseMedia before the
 * result replaces the first.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import java.io.File
import java.util.concurrent.Executor

/**
 * The built-in media picker: the system's document picker (ACTION_GET_CONTENT) for images, videos
 * or both. Each chosen item is copied into the applet's temp directory and handed over as a
 * FileInfo. It has no "original" check box, so isOriginal is always false. The screen's activity
 * result has to be passed to [onActivityResult].
 */
internal class SystemMediaPicker(
    private val activity: Activity,
    private val executor: Executor,
    private val dirForWrite: () -> File
) : IMediaPickerAppletHandler {

    /**
     * Keeps what the result needs: the count cap applied when copying, plus the result and cancel
     * callbacks.
     */
    private class Request(
        val maxCount: Int,
        val onResult: (Boolean, List<FileInfo>) -> Unit,
        val onCancel: () -> Unit
    )

    /**
     * Cleared once a result is claimed or the launch fails; a newer chooseMedia call overwrites
     * it.
     */
    private var pending: Request? = null

    /**
     * Always true, and onPermissionDenied is never called by this class.
     */
    override fun hasPermission(context: Context, mediaType: List<String>): Boolean = true

    override fun chooseMedia(
        context: Context,
        appId: String,
        maxCount: Int,
        isShowOriginalCheckBox: Boolean,
        mediaType: List<String>,
        onResult: (isOriginal: Boolean, media: List<FileInfo>) -> Unit,
        onCancel: () -> Unit,
        onPermissionDenied: (neededPermissionList: Array<String>) -> Unit
    ) {
        val mimeTypes = mutableListOf<String>()
        if (mediaType.isEmpty() || mediaType.contains("image") || mediaType.contains("mix")) mimeTypes.add("image/*")
        if (mediaType.contains("video") || mediaType.contains("mix")) mimeTypes.add("video/*")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (mimeTypes.size == 1) mimeTypes[0] else "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
        if (mimeTypes.size > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }
        // Stored before launch so onActivityResult can find it.
        pending = Request(maxCount, onResult, onCancel)
        try {
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            // A launch that throws is reported as a cancel, and the pending request is cleared.
            pending = null
            onCancel()
        }
    }

    override fun hasImageEngineDelegate(): Boolean = false

    /**
     * True when the result was this picker's.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for other request codes, or for this one with nothing pending, so the
        // caller goes on to its own handling.
        if (requestCode != REQUEST_CODE) return false
        val request = pending ?: return false
        pending = null
        val uris = mutableListOf<Uri>()
        // Several picks arrive in clipData; the single data URI is used only when clipData gave
        // nothing.
        data?.clipData?.let { clip -> (0 until clip.itemCount).mapNotNullTo(uris) { clip.getItemAt(it).uri } }
        if (uris.isEmpty()) data?.data?.let { uris.add(it) }
        // A result that isn't OK, or has no URIs, is a cancel, yet it still returns true because
        // the result was claimed.
        if (resultCode != Activity.RESULT_OK || uris.isEmpty()) {
            request.onCancel()
            return true
        }
        executor.execute {
            // Items beyond maxCount and items that fail to copy are dropped, so the list can be
            // shorter or even empty; isOriginal is always false.
            val files = uris.take(request.maxCount).mapIndexedNotNull { index, uri -> copyToTemp(uri, index) }
            request.onResult(false, files)
        }
        return true
    }

    private fun copyToTemp(uri: Uri, index: Int): FileInfo? {
        val resolver = activity.contentResolver
        // The extension comes from the MIME type, or else from the last path segment; "photo.jpeg"
        // gives "jpeg", and suffixes longer than 5 characters are ignored.
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
            ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 }
        val name = "tmp_pick_${System.currentTimeMillis()}_$index" + (ext?.let { ".$it" } ?: "")
        val file = File(dirForWrite(), name)
        return try {
            // A null stream returns null before the output file is opened.
            val input = resolver.openInputStream(uri) ?: return null
            input.use { src -> file.outputStream().use { src.copyTo(it) } }
            FileInfo(file.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
            // Removes a partly written file so failed copies leave nothing behind.
            file.delete()
            null
        }
    }

    companion object {
        const val REQUEST_CODE = 1017
    }
}
