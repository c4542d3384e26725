/*
 * Crops a region from the canvas bitmap, scales it to the destination size and writes it to a new
 * timestamp-named file in tempDir, returning that file. The crop size is clamped to the bitmap's
 * bounds: with a width of 300, x of 100 and widthInPx of 500, the clip is 200 wide. All three
 * bitmaps, including the passed-in canvasBmp, are recycled afterwards, so the caller must not draw
 * from it again.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import com.syvonix.lib.applet.utils.WorkerScope
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

internal class CanvasToTempFileTask(
        private val canvasBmp: Bitmap,
        private val xInPx: Int,
        private val yInPx: Int,
        private val widthInPx: Int,
        private val heightInPx: Int,
        private val destWidthInPx: Int,
        private val destHeightInPx: Int,
        private val tempDir: File,
        private val fileType: String,
        private val isPng: IsPngFileType,
        private val qualityInt: Int
) : (WorkerScope) -> File {
    override fun invoke(it: WorkerScope): File {
        val bitmap = canvasBmp
        val clipBmp = Bitmap.createBitmap(bitmap, xInPx, yInPx,
                min(widthInPx, bitmap.width - xInPx),
                min(heightInPx, bitmap.height - yInPx),
                null, true)
        val finalBmp = Bitmap.createScaledBitmap(clipBmp, destWidthInPx, destHeightInPx, true)
        tempDir.mkdirs()
        val tempFile = File(tempDir, "tmp_${System.currentTimeMillis()}.$fileType")
        // Quality only matters for JPEG, since Android ignores it for PNG.
        val format = if (isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val stream = FileOutputStream(tempFile)
        try {
            finalBmp.compress(format, qualityInt, stream)
            stream.flush()
        } finally {
            stream.close()
        }
        canvasBmp.recycle()
        clipBmp.recycle()
        finalBmp.recycle()
        return tempFile
    }
}
