/*
 * Shows a cover's image from a URL, playing it as an animation when the file is a GIF and as a
 * still bitmap otherwise. updateParams resolves the URL and loads it as a file;
 * CoverImageLoadCallback then either shows the GIF bytes through GifShowAction or starts a second
 * load as a Bitmap, which BitmapLoadCallback compresses and BitmapShowAction shows. Every view
 * change is posted with runOnUiThread, and each outcome reports a size to coverImage.updateSize,
 * with 0x0 on any failure.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Bitmap
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifImageView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.compressToTargetSize
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.PathUtils
import java.io.File

internal class CoverImageAdapter(
    context: Context,
    private val coverImage: CoverImageOwner
) : CoverAdapter(context, coverImage, coverImage) {

    /**
     * Created on first access by GifViewFactory, so the view only exists once attachContent or a
     * load touches it.
     */
    private val imageView: GifImageView by lazy(GifViewFactory(context))

    override fun attachContent(contentView: FrameLayout) {
        contentView.addView(imageView, -1, -1)
    }

    override fun updateParams(coverParams: CoverParams) {
        // The URL is read from getCover().coverParams, not from the argument; with no url nothing
        // is loaded and the current image stays.
        getCover().coverParams.url?.let { coverUrl ->
            val host = coverImage.host
            // Relative paths are resolved against the applet's local files when a host is present
            val url = if (host == null || URLUtil.isNetworkUrl(coverUrl) || PathUtils.isAbsolutePath(coverUrl)) {
                coverUrl
            } else {
                host.appConfig.getLocalFileAbsolutePath(context, coverUrl)
            }
            // The file is loaded first so the GIF check can run on its bytes; the callback keeps
            // url and host for the second, bitmap load.
            ImageLoader.get(context).loadWithReferer(url, host?.finAppInfo, CoverImageLoadCallback(this, url, host))
        }
    }

    private fun onLoadFailure(url: String?) {
        FLog.d(URL_CASING, "onLoadFailure $url")
        // Failure empties the view and reports 0x0 so the owner can shrink the cover.
        context.runOnUiThread {
            resizeImage(0, 0)
            imageView.setImageBitmap(null)
            imageView.stopAnimation()
            coverImage.updateSize(0, 0)
        }
    }

    /**
     * Only mutates the existing layout params; callers pass -1 (MATCH_PARENT) to fill the cover,
     * or 0 to collapse it.
     */
    private fun resizeImage(width: Int, height: Int) {
        val layoutParams = imageView.layoutParams
        layoutParams.width = width
        layoutParams.height = height
    }

    private class CoverImageLoadCallback(
        val adapter: CoverImageAdapter,
        val url: String?,
        val host: Host?
    ) : FileCallback {

        /**
         * Non-GIF files are fetched again through the loader as a Bitmap, with the same url and
         * referer info.
         */
        override fun onLoadSuccess(r: File) {
            if (FileUtils.isGif(r.absolutePath)) {
                FLog.d(URL_CASING, "onLoadSuccess $url")
                adapter.context.runOnUiThread(GifShowAction(this, r)::showGif)
            } else {
                ImageLoader.get(adapter.context).loadWithReferer(url, host?.finAppInfo, BitmapLoadCallback(this))
            }
        }

        override fun onLoadFailure() {
            adapter.onLoadFailure(url)
        }
    }

    private class GifShowAction(
        val loadCallback: CoverImageLoadCallback,
        val file: File
    ) {
        /**
         * The old bitmap is cleared before setting the GIF, and the reported size is the GIF's own
         * dimensions, not the view's.
         */
        fun showGif(context: Context) = loadCallback.adapter.run {
            resizeImage(-1, -1)
            imageView.setImageBitmap(null)
            imageView.apply {
                setGif(FileUtils.getByte(file))
                startAnimation()
            }
            coverImage.updateSize(imageView.getGifWidth(), imageView.getGifHeight())
        }
    }

    private class BitmapLoadCallback(
        val callback: CoverImageLoadCallback
    ) : BitmapCallback {

        override fun onLoadSuccess(r: Bitmap) {
            FLog.d(URL_CASING, "onLoadSuccess ${callback.url}")
            try {
                // Compression runs on the loader's callback thread; if it throws, the error is
                // printed and handled as a load failure.
                val compressedBitmap = r.compressToTargetSize(26214400)
                callback.adapter.context.runOnUiThread(BitmapShowAction(this, compressedBitmap)::showBitmap)
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.adapter.onLoadFailure(callback.url)
            }
        }

        override fun onLoadFailure() {
            callback.adapter.onLoadFailure(callback.url)
        }
    }

    private class BitmapShowAction(
        val loadCallback: BitmapLoadCallback,
        val bitmap: Bitmap
    ) {
        /**
         * Reports the compressed bitmap's width and height, not the view's.
         */
        fun showBitmap(context: Context) = loadCallback.callback.adapter.run {
            resizeImage(-1, -1)
            imageView.stopAnimation()
            imageView.setImageBitmap(bitmap)
            coverImage.updateSize(bitmap.width, bitmap.height)
        }
    }

    private class GifViewFactory(private val context: Context): (() -> GifImageView) {
        override fun invoke(): GifImageView = GifImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    companion object {
        private const val URL_CASING = "CoverImageAdapter"
    }
}
