package com.syvonix.lib.applet.page

import android.webkit.URLUtil
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.ext.imageType
import com.syvonix.lib.applet.modules.ext.toBase64
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.HostMessenger
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * image请求处理类
 *
 */
internal class ImageDataLoader(private val appConfig: AppConfig, private val pageCore: PageCore) {

    private val context by lazy { pageCore.context }

    /**
     * Adapts ImageLoader's file callback to an ImageDataCallback: on success the file is encoded,
     * and on failure only src and type are sent, so the answer has no data.
     */
    private fun ImageFileCallback(callback: ImageDataCallback, src: String, type: String): FileCallback {
        return object : FileCallback {
            override fun onLoadSuccess(file: File) {
                callback(src, type, file.toBase64())
            }

            override fun onLoadFailure() {
                callback(src, type)
            }
        }
    }

    private inner class ImageDataCallback(private val callbackId: String?) {
        /**
         * org.json drops a key whose value is null, so a failed load answers {"src":...} without
         * "data", and a call with no arguments answers {}. For type png the data value is
         * "data:image/png;base64,<encoded>".
         */
        operator fun invoke(src: String? = null, type: String? = null, data: String? = null) {
            val result = JSONObject()
                    .put("src", src)
                    .put("data", data?.let { "data:image/$type;base64,$it" })
            pageCore.invokeCallback(callbackId, result.toString())
        }
    }

    fun loadImage(reqCode: String?, param: String?) {
        val callback = ImageDataCallback(reqCode)
        if (param.isNullOrBlank()) {
            callback()
            return
        }
        try {
            // optString returns "" when "src" is missing, so that case answers {"src":""} through
            // the blank check below.
            val srcUrl = JSONObject(param).optString("src")
            if (srcUrl.isNullOrBlank()) {
                callback(srcUrl)
                return
            }
            val type = srcUrl.imageType()
            when {
                URLUtil.isNetworkUrl(srcUrl) ->
                    ImageLoader.get(context).load(srcUrl, ImageFileCallback(callback, srcUrl, type))
                srcUrl.startsWith("finfile://") -> {
                    val dataFile = File(AbsAppletDirProvider.convertFinFilePath(context, appConfig, srcUrl))
                    callback(srcUrl, type, dataFile.toBase64())
                }
                else -> {
                    if (AppletCacheStore.isFlagSet(appConfig.appId)) {
                        HostMessenger.getSourceFile(pageCore.host, srcUrl)
                    }
                    val sourcePath = appConfig.getMiniAppSourcePath(context)
                    val dataFile = File(sourcePath + srcUrl.removePrefix("/"))
                    // The path is resolved before reading, so a src such as "../x.png" that points
                    // outside the source directory answers without data instead of reading that
                    // file.
                    if (!isInsideDir(sourcePath, dataFile)) {
                        callback(srcUrl, type)
                        return
                    }
                    callback(srcUrl, type, dataFile.toBase64())
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            callback()
        }
    }

    private fun isInsideDir(baseDir: String, file: File): Boolean {
        return try {
            val basePath = File(baseDir).canonicalPath
            val filePath = file.canonicalPath
            // Adding the separator keeps a sibling such as "/base2/a" from passing as inside
            // "/base".
            filePath == basePath || filePath.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

}
