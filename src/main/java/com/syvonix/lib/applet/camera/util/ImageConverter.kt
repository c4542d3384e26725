/*
 * Reads the single plane of an RGBA_8888 Image into tightly packed output, dropping the padding at
 * the end of each row when rowStride exceeds pixelStride times width. Every function first rejects
 * other formats; filterData and getArgbPixels copy the whole plane buffer into a cache, then walk
 * it by pixelStride and skip rowPadding after each row. Passing a cache of at least buffer.limit()
 * bytes lets per-frame calls reuse one array instead of allocating.
 */
package com.syvonix.lib.applet.camera.util

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image

fun Image.filterData(result: ByteArray, cache: ByteArray?) {
    checkRgbaFormat(this)
    if (result.size != width * height * 4) {
        throw IllegalArgumentException("result.size < width * height * 4")
    }

    val image = this
    val plane = image.planes[0]
    val byteBuffer = plane.buffer

    val pixelStride = plane.pixelStride
    // Width 100, pixelStride 4 and rowStride 416 give 16 padding bytes per row.
    val rowPadding = plane.rowStride - pixelStride * image.width

    val realCache = if (cache != null) {
        if (cache.size < byteBuffer.limit()) {
            throw IllegalArgumentException("cache.size < buffer.limit")
        }
        cache
    } else {
        ByteArray(byteBuffer.limit())
    }
    byteBuffer.get(realCache)
    var offset = 0
    for (y in 0 until image.height) {
        for (x in 0 until image.width) {
            // The output index ignores padding, so pixel (x, y) starts at byte (y*width+x)*4.
            val i = (y * image.width + x) * 4
            result[i] = realCache[offset]
            result[i + 1] = realCache[offset + 1]
            result[i + 2] = realCache[offset + 2]
            result[i + 3] = realCache[offset + 3]
            offset += pixelStride
        }
        offset += rowPadding
    }
}

fun Image.toBitmap(): Bitmap {
    checkRgbaFormat(this)
    val image = this
    val plane = image.planes[0]
    val buffer = plane.buffer
    val pixelStride = plane.pixelStride
    val rowPadding = plane.rowStride - pixelStride * image.width
    // Widened so the bitmap's row length matches rowStride: 16 padding bytes over a stride of 4
    // add 4 pixels, making 104 columns before the crop below.
    val bitmapWidth = image.width + (rowPadding.toFloat() / pixelStride).toInt()
    val bitmap = Bitmap.createBitmap(bitmapWidth, image.height, Bitmap.Config.ARGB_8888)
    bitmap.copyPixelsFromBuffer(buffer)
    val result = Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
    bitmap.recycle()
    return result
}

// 将 RGBA_8888 格式的图像数据转成 ARGB 像素。
fun Image.getArgbPixels(pixels: IntArray, cache: ByteArray?) {
    checkRgbaFormat(this)
    if (pixels.size != width * height) {
        throw IllegalArgumentException("pixels.size < width * height")
    }
    val image = this
    val plane = image.planes[0]
    val byteBuffer = plane.buffer

    val pixelStride = plane.pixelStride
    val rowPadding = plane.rowStride - pixelStride * image.width

    val realCache = if (cache != null) {
        if (cache.size < byteBuffer.limit()) {
            throw IllegalArgumentException("cache.size < buffer.limit")
        }
        cache
    } else {
        ByteArray(byteBuffer.limit())
    }
    byteBuffer.get(realCache)
    val bytes = realCache
    var offset = 0
    for (y in 0 until image.height) {
        for (x in 0 until image.width) {
            var value = 0
            // R, G, B and A bytes move to bits 16, 8, 0 and 24; bytes FF 00 00 FF give 0xFFFF0000,
            // opaque red.
            value = value or ((bytes[offset].toInt() and 0xFF) shl 16)
            value = value or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
            value = value or (bytes[offset + 2].toInt() and 0xFF)
            value = value or ((bytes[offset + 3].toInt() and 0xFF) shl 24)
            pixels[y * image.width + x] = value
            offset += pixelStride
        }
        offset += rowPadding
    }
}

private fun checkRgbaFormat(image: Image) {
    if (image.format != PixelFormat.RGBA_8888) {
        throw IllegalArgumentException("The image format is not PixelFormat.RGBA_8888")
    }
}
