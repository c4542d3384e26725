package com.syvonix.lib.applet.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

object FileUtils {

    /**
     * Name of the main package of an applet split into packages; its archive is "__APP__.zip".
     */
    private const val MAIN_PACKAGE_NAME = "__APP__"

    /**
     * Copies [src] over [dest], creating the parent directories of [dest]. Returns false, after
     * printing the error, when the copy fails.
     */
    fun copyFile(src: String, dest: String): Boolean {
        return try {
            File(src).copyTo(File(dest), true)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Deletes the file, or the directory with everything in it. A missing path counts as deleted.
     */
    fun deleteFileOrDirectory(path: String?): Boolean {
        if (path.isNullOrEmpty()) {
            return false
        }
        return File(path).deleteRecursively()
    }

    /**
     * Lower-case hex MD5 of the file's content, or "" for a null or missing file.
     */
    fun getFileMd5(file: File?): String {
        return digest(file, "MD5")
    }

    /**
     * Lower-case hex SHA-256 of the file's content, or "" for a missing file.
     */
    fun getFileSha256(file: File): String {
        return digest(file, "SHA-256")
    }

    private fun digest(file: File?, algorithm: String): String {
        if (file == null || !file.isFile) {
            return ""
        }
        val messageDigest = MessageDigest.getInstance(algorithm)
        file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            var length: Int
            while (input.read(buffer).also { length = it } > 0) {
                messageDigest.update(buffer, 0, length)
            }
        }
        return MD5Utils.toHex(messageDigest.digest())
    }

    /**
     * Path of the zip archive [name].zip in the applet directory [appletDir].
     */
    fun getFinAppletFolderZipPath(appletDir: String, name: String): String {
        return File(appletDir, "$name.zip").absolutePath
    }

    fun getMainPackageName(): String {
        return MAIN_PACKAGE_NAME
    }

    /**
     * Archive base name of an applet that is not split into packages; the same name
     * [getAppletFileName] gives its zip.
     */
    fun getAppRootName(appId: String): String {
        return appId
    }

    /**
     * Local file name of a whole applet archive: "<appId>.ftpkg.z" for an ftpkg download,
     * "<appId>.zip" otherwise.
     */
    fun getAppletFileName(appId: String, isFtpkg: Boolean): String {
        return if (isFtpkg) "$appId.ftpkg.z" else "$appId.zip"
    }

    /**
     * Extension of the last path segment with its dot, for example "a/b.c.png" gives ".png"; ""
     * when the name has none.
     */
    fun getFileExtension(path: String): String {
        val name = path.substringAfterLast('/')
        val extension = name.substringAfterLast('.', "")
        return if (extension.isEmpty()) "" else ".$extension"
    }

    /**
     * MIME type of a content Uri as its provider reports it, or of a file Uri from its extension;
     * "" when unknown.
     */
    fun getMimeType(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            return context.contentResolver.getType(uri).orEmpty()
        }
        val extension = getFileExtension(uri.path.orEmpty()).removePrefix(".").lowercase()
        if (extension.isEmpty()) {
            return ""
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
    }

    /**
     * Writes [bitmap] into [file] in [format] at [quality], replacing its content.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun saveBitmap(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
        FileOutputStream(file).use { output ->
            if (!bitmap.compress(format, quality, output)) {
                throw IOException("compress bitmap failed: ${file.absolutePath}")
            }
            output.flush()
        }
    }

    /**
     * Saves a copy of [file] as [fileName] in the public directory [dir] (such as Downloads) and
     * registers it with the media store. Returns the saved entry's Uri, or null on failure.
     */
    fun saveToDirectory(context: Context, file: File, dir: File, fileName: String, mimeType: String): Uri? {
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Files.getContentUri("external")
        }
        return MediaStoreUtils.insert(context, file, collection, dir, fileName, mimeType)
    }

    /**
     * Writes the whole stream into [path], creating its parent directories; the stream is closed
     * afterwards.
     */
    @Throws(IOException::class)
    fun writeToFile(input: InputStream, path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        input.use { source ->
            FileOutputStream(file).use { output ->
                source.copyTo(output)
                output.flush()
            }
        }
    }

    /**
     * True when the file starts with a GIF signature ("GIF87a" or "GIF89a").
     */
    fun isGif(path: String): Boolean {
        val file = File(path)
        if (!file.isFile) {
            return false
        }
        val header = ByteArray(6)
        val read = file.inputStream().use { it.read(header) }
        if (read < header.size) {
            return false
        }
        val signature = String(header, Charsets.US_ASCII)
        return signature == "GIF87a" || signature == "GIF89a"
    }

    fun getByte(file: File): ByteArray {
        return file.readBytes()
    }
}
