package com.syvonix.lib.applet.modules.barcode

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import com.google.zxing.RGBLuminanceSource
import com.journeyapps.barcodescanner.Decoder
import com.syvonix.lib.applet.modules.ext.TaskExecutor

/**
 * Decodes a code from a picked picture off the main thread and tells [handler] the outcome:
 * message 1004 with the zxing Result as obj, or 1003 when the picture can't be read or holds no
 * code.
 */
class DecodeImageTask(
    private val activity: Activity,
    private val uri: Uri?,
    private val decoder: Decoder,
    private val handler: Handler
) {

    fun decode() {
        TaskExecutor.submit {
            val result = runCatching { loadBitmap() }.getOrNull()?.let { bitmap ->
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                decoder.decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
            }
            if (result != null) {
                handler.obtainMessage(1004, result).sendToTarget()
            } else {
                handler.sendEmptyMessage(1003)
            }
        }
    }

    /** The picture, scaled down by powers of two to at most [MAX_SIDE] pixels a side. */
    private fun loadBitmap(): Bitmap? {
        val uri = uri ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private companion object {
        const val MAX_SIDE = 1600
    }
}
