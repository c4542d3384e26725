/*
 * Turns a camera result intent into a Photo. It picks the captured file path, measures the file
 * first as a video and then, if that fails, as an image. It then tries to rename the file to an
 * IMG_ or VIDEO_ timestamp name and builds the Photo from whichever file remains.
 */
package com.syvonix.lib.applet.f.a.camera.result

import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.models.album.entity.Photo
import com.syvonix.lib.applet.media.capture.camera.result.util.FileHashUtils
import com.syvonix.lib.applet.modules.ext.orZero
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CaptureResultParser {

    @JvmStatic
    fun fromIntent(data: Intent?): Photo? {
        // A non-empty video path wins; otherwise the image path is used even if it is null. A null
        // intent or a null chosen path makes the method return null.
        val path = data?.let {
            val videoPath = it.getStringExtra("extraResultCaptureVideoPath")
            val imagePath = it.getStringExtra("extraResultCaptureImagePath")
            when {
                !videoPath.isNullOrEmpty() -> videoPath
                else -> imagePath
            }
        } ?: return null

        val file = File(path)

        var width = 0
        var height = 0
        var mimeType = ""
        var isVideo = false

        // isVideo becomes true only if setDataSource and both dimension reads succeed. Any
        // exception, including a non-numeric dimension, falls through to the image branch.
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(file.absolutePath)
            mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: ""
            width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toInt().orZero()
            height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toInt().orZero()
            isVideo = true
        } catch (e: Exception) {
            e.printStackTrace()

            // 非视频文件，按图片解析尺寸
            val options = BitmapFactory.Options()
            // Only the header is read, so no pixel memory is allocated.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            mimeType = options.outMimeType ?: ""
            width = options.outWidth
            height = options.outHeight
        } finally {
            // Errors from release are swallowed so they cannot replace the measured result.
            runCatching { mmr.release() }
        }

        // 按时间戳重命名为 IMG_/VIDEO_ 前缀的文件名
        val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HH:mm:ss", Locale.getDefault())
        // For example, "a.b.mp4" gives index 3 and suffix ".mp4", so only the last extension is
        // kept.
        val index = file.name.lastIndexOf(".")
        val suffix = file.name.substring(index)
        val formatter = (if (isVideo) "VIDEO_%s" else "IMG_%s") + suffix
        // The name is the prefix followed by the formatted time and the original suffix, at
        // one-second resolution.
        val fileName = String.format(formatter, simpleDateFormat.format(Date()))

        val newFile = File(file.parentFile, fileName)
        // If a file with that name already exists, as with two captures in the same second, or if
        // the rename fails, the original file is kept and described instead.
        val targetFile = if (newFile.exists() || !file.renameTo(newFile)) {
            file
        } else {
            newFile
        }

        // The modification time is passed as whole seconds (File.lastModified gives milliseconds,
        // so 5500 becomes 5). The length is in bytes, and the hash is taken from the final file's
        // path.
        return Photo(
            targetFile.name,
            targetFile.absolutePath,
            targetFile.lastModified() / 1000,
            width,
            height,
            targetFile.length(),
            FileHashUtils.hash(targetFile.absolutePath),
            mimeType
        )
    }
}
