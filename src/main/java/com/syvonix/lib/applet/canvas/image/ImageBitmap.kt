/*
 * Wraps a non-null bitmap as a canvas image, with a pixel buffer filled on demand.
 */
package com.syvonix.lib.applet.canvas.image

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.UUID

class ImageBitmap(
    override val bitmap: Bitmap
) : CanvasImage {
    private val uuid = UUID.randomUUID().toString()

    val data: ByteBuffer by lazy {
        // The buffer is sized by byteCount and filled once, on the first read of data.
        ByteBuffer.allocateDirect(bitmap.byteCount).also { buffer ->
            bitmap.copyPixelsToBuffer(buffer)
        }
    }

    /** The pixel buffer under the name the API callers use. */
    val buffer: ByteBuffer
        get() = data
}
