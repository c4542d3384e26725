/*
 * Produces bitmaps from a web view wrapper, and loads or shrinks them. snapshot picks a capture
 * path by the concrete view type that getWebView returns, either the platform view or the Tencent
 * X5 view, and by whether the whole page or only the visible area is wanted. compressToTargetSize
 * scales a bitmap down until its byte count fits a limit. decodeFile guards BitmapFactory against
 * a null or missing file.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.webview.WebView
import java.io.File
import kotlin.math.sqrt

fun WebView.snapshot(fullPage: Boolean): Bitmap? {
    val webView = getWebView()
    return when (webView) {
        is android.webkit.WebView -> {
            if (fullPage) {
                val width = webView.measuredWidth
                // Full-page height is the content height times the view scale; for example,
                // contentHeight 2000 at scale 2.0 gives a 4000-pixel-tall bitmap. RGB_565 uses two
                // bytes per pixel and keeps no alpha.
                val h = (webView.contentHeight * webView.scale).toInt()
                Bitmap.createBitmap(width, h, Bitmap.Config.RGB_565).apply {
                    webView.draw(Canvas(this))
                }
            } else {
                // The drawing cache is enabled only long enough to copy it, and createBitmap makes
                // a separate bitmap so the result outlives the cache.
                webView.isDrawingCacheEnabled = true
                val bitmap = Bitmap.createBitmap(webView.drawingCache)
                webView.isDrawingCacheEnabled = false
                bitmap
            }
        }

        is com.tencent.smtt.sdk.WebView -> {
            if (fullPage) {
                val width = webView.measuredWidth
                val h = (webView.contentHeight * webView.scale).toInt()
                Bitmap.createBitmap(width, h, Bitmap.Config.RGB_565).apply {
                    webView.capturePicture().draw(Canvas(this))
                }
            } else {
                val x5WebViewExtension = webView.x5WebViewExtension
                // Without the X5 extension the drawing-cache path is used; otherwise the extension
                // draws the visible area into a canvas the size of the measured view.
                if (x5WebViewExtension == null) {
                    webView.isDrawingCacheEnabled = true
                    val bitmap = Bitmap.createBitmap(webView.drawingCache)
                    webView.isDrawingCacheEnabled = false
                    bitmap
                } else {
                    val w = webView.measuredWidth
                    val h = webView.measuredHeight
                    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
                    val canvas = Canvas(bitmap)
                    x5WebViewExtension.snapshotVisible(canvas, false, false, false, false)
                    bitmap
                }
            }
        }

        else -> return null
    }
}

fun decodeFile(file: File?, options: BitmapFactory.Options?): Bitmap? {
    return if (file != null && file.exists()) {
        BitmapFactory.decodeFile(file.absolutePath, options)
    } else {
        null
    }
}

fun Bitmap.compressToTargetSize(maxByteSize: Int): Bitmap {
    val currentByteSize = byteCount
    if (currentByteSize <= maxByteSize) {
        return this
    }

    // Byte count grows with area, so the square root of the size ratio gives the side factor, and
    // 0.01 is subtracted to aim just under the limit; for example, 4,000,000 bytes against a
    // 1,000,000 limit gives sqrt(0.25) = 0.5, so 0.49.
    val scale = sqrt(maxByteSize.toDouble() / currentByteSize.toDouble()).toFloat() - 0.01f
    val matrix = Matrix()
    matrix.setScale(scale, scale)
    var scaledBitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)

    var scaledByteSize = scaledBitmap.byteCount
    // If rounding still leaves the bitmap too large, each pass shrinks both sides by another 5%
    // until it fits.
    while (scaledByteSize > maxByteSize) {
        matrix.setScale(0.95f, 0.95f)
        scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
        scaledByteSize = scaledBitmap.byteCount
    }
    return scaledBitmap
}
