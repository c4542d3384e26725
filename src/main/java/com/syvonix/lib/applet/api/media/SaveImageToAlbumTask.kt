/*
 * Copies an image that the applet names by path into the device album through
 * MediaStoreUtils.insertImage, answering the callback exactly once. Empty params, a blank
 * filePath, a file that can't be resolved or doesn't exist, and a non-image MIME type all end in
 * onFail.
 */
package com.syvonix.lib.applet.api.media

import android.net.Uri
import android.os.Environment
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MediaStoreUtils
import com.syvonix.lib.applet.utils.MediaType
import java.io.File
import org.json.JSONObject

internal class SaveImageToAlbumTask(
    private val handler: MediaApiHandler,
    private val params: JSONObject,
    private val callback: ICallback
) : () -> Unit {

    override fun invoke() {
        if (params.isEmpty()) {
            callback.onFail()
            return
        }
        val path = params.optString("filePath")
        if (path.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val context = MediaApiHandler.getActivity(handler)
        // A null or nonexistent file skips to the failure at the end of the method.
        val srcFile = handler.fileManager.getLocalFile(context, path)
        if (null != srcFile && srcFile.exists()) {
            val uri = Uri.fromFile(srcFile)
            val mimeType = FileUtils.getMimeType(context, uri)
            // Only MIME types that start with "image/" are saved; for example, "image/png" passes,
            // while "video/mp4" falls through to onFail.
            if (!mimeType.isNullOrBlank() && mimeType.startsWith("image/")) {
                val aimFile =
                    File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        "/Camera"
                    )
                if (!aimFile.exists()) {
                    aimFile.mkdirs()
                }
                // The copy is named by the current time in milliseconds followed by the file
                // extension of the original path.
                val filename = "${System.currentTimeMillis()}${FileUtils.getFileExtension(path)}"
                val contentUri = MediaStoreUtils.insertImage(
                    srcFile,
                    context,
                    MediaType.IMAGE,
                    filename,
                    Environment.DIRECTORY_DCIM,
                    "Camera"
                )
                if (null != contentUri) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
                // Returning here means the final onFail runs only for the unresolved-file and
                // non-image cases.
                return
            }
        }
        callback.onFail()
    }
}
