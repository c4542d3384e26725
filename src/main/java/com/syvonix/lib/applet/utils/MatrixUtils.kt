package com.syvonix.lib.applet.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.File
import java.io.FileOutputStream

object MatrixUtils {

    /**
     * Decodes the image at [filePath], scales it to [width] x [height] and writes it to
     * [destFileName] in [format] at [quality]. Returns false when the image cannot be decoded,
     * scaled or written.
     */
    fun compressBitmap(
        filePath: String,
        destFileName: String,
        width: Int,
        height: Int,
        format: Bitmap.CompressFormat,
        quality: Int
    ): Boolean {
        if (width <= 0 || height <= 0) return false
        return try {
            // Decode at the largest power-of-two reduction that still covers the target size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(filePath, bounds)
            var sampleSize = 1
            while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2
            }
            val source = BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: return false
            val matrix = Matrix()
            matrix.setScale(width.toFloat() / source.width, height.toFloat() / source.height)
            val scaled = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            val destFile = File(destFileName)
            destFile.parentFile?.mkdirs()
            val saved = FileOutputStream(destFile).use { scaled.compress(format, quality, it) }
            if (scaled !== source) {
                scaled.recycle()
            }
            source.recycle()
            saved
        } catch (e: Exception) {
            false
        } catch (e: OutOfMemoryError) {
            false
        }
    }
}

/**
 * The nine values of the matrix, indexed by Matrix.MSCALE_X and the other Matrix constants.
 */
fun Matrix.getMatrixValues(): FloatArray {
    val values = FloatArray(9)
    getValues(values)
    return values
}
