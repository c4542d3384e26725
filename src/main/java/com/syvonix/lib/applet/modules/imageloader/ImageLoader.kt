package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.webkit.URLUtil
import android.widget.ImageView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads images from a network url (kept in a disk cache named after the url) or from a local path,
 * off the main thread. Decoded bitmaps are also kept in memory, keyed by url; each caller gets a
 * bitmap of its own, which it may recycle. Every callback runs on the main thread.
 */
class ImageLoader private constructor(context: Context) {

    private val cacheDir = File(StorageUtil.getImageLoaderPath(context))

    private val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    private val client = OkHttpClient()

    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    private val mainHandler = Handler(Looper.getMainLooper())

    fun load(url: String?, callback: BitmapCallback) {
        loadWithReferer(url, null, callback)
    }

    fun load(url: String?, callback: FileCallback) {
        loadWithReferer(url, null, callback)
    }

    /**
     * Sends the applet's Referer with the download of a network image.
     */
    fun loadWithReferer(url: String?, finAppInfo: FinAppInfo?, callback: BitmapCallback) {
        if (url.isNullOrEmpty()) {
            callback.onLoadFailure()
            return
        }
        val cached = memoryCache.get(url)
        if (cached != null) {
            callback.onLoadSuccess(cached.copy(cached.config, false))
            return
        }
        executor.execute {
            val bitmap = fetch(url, finAppInfo)?.let { BitmapFactory.decodeFile(it.absolutePath) }
            if (bitmap != null) {
                memoryCache.put(url, bitmap.copy(bitmap.config, false))
            }
            mainHandler.post {
                if (bitmap != null) callback.onLoadSuccess(bitmap) else callback.onLoadFailure()
            }
        }
    }

    fun loadWithReferer(url: String?, finAppInfo: FinAppInfo?, callback: FileCallback) {
        if (url.isNullOrEmpty()) {
            callback.onLoadFailure()
            return
        }
        executor.execute {
            val file = fetch(url, finAppInfo)
            mainHandler.post {
                if (file != null) callback.onLoadSuccess(file) else callback.onLoadFailure()
            }
        }
    }

    /**
     * The file a network image is cached in.
     */
    fun getDiskCacheFile(url: String): File = File(cacheDir, MD5Utils.getMD5String(url))

    fun removeMemoryCache(url: String) {
        memoryCache.remove(url)
    }

    /**
     * The image's file: a local path as it is, a network url from the disk cache, downloaded
     * first when it is not there. Null when there is none.
     */
    private fun fetch(url: String, finAppInfo: FinAppInfo?): File? {
        if (!URLUtil.isNetworkUrl(url)) {
            val file = File(url.removePrefix("file://"))
            return if (file.isFile) file else null
        }
        val file = getDiskCacheFile(url)
        if (file.isFile) {
            return file
        }
        val builder = Request.Builder().url(url)
        if (finAppInfo != null) {
            val referer = AppInfoUtils.getReferer(finAppInfo)
            if (referer.isNotEmpty()) {
                builder.header("Referer", referer)
            }
        }
        return try {
            client.newCall(builder.build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    return null
                }
                cacheDir.mkdirs()
                // Written under a temporary name first, so a broken download never looks cached.
                val tmp = File.createTempFile(file.name, ".tmp", cacheDir)
                body.byteStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
                if (tmp.renameTo(file)) file else null
            }
        } catch (e: Exception) {
            FLog.e(TAG, "load $url failed", e)
            null
        }
    }

    companion object {
        private const val TAG = "ImageLoader"

        @Volatile
        private var instance: ImageLoader? = null

        fun get(context: Context): ImageLoader {
            return instance ?: synchronized(this) {
                instance ?: ImageLoader(context.applicationContext).also { instance = it }
            }
        }
    }
}

/**
 * Shows the image at url in the view once it has loaded; a failed load leaves the view as it is.
 */
fun Context.loadImage(imageView: ImageView, url: String?) {
    ImageLoader.get(this).load(url, object : BitmapCallback {
        override fun onLoadSuccess(r: Bitmap) {
            imageView.setImageBitmap(r)
        }

        override fun onLoadFailure() {
        }
    })
}

@JvmName("loadImageInto")
fun loadImage(context: Context, imageView: ImageView, url: String?) = context.loadImage(imageView, url)
