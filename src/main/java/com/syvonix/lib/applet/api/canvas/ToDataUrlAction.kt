/*
 * Encodes the whole logical area of a Canvas2 as a data URL. The pixels are compressed with the
 * given format and quality into a temporary file, read back, Base64-encoded and returned in a
 * success JSON.
 */
package com.syvonix.lib.applet.api.canvas

import android.graphics.Bitmap
import android.util.Base64
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.canvas.base.Canvas2
import java.io.File
import java.io.FileOutputStream

class ToDataUrlAction(
    private val format: Bitmap.CompressFormat,
    private val quality: Int,
    private val event: String,
    private val method: String,
    private val mimeType: String
) : Function1<Canvas2, String> {

    override fun invoke(canvas: Canvas2): String {
        // toInt truncates the logical size to whole pixels, so 300.7 becomes 300.
        val imageData = canvas.canvasContext.createImageData(
            0,
            0,
            canvas.logicSize.width.toInt(),
            canvas.logicSize.height.toInt()
        )
        val file = File.createTempFile("temp", "")
        FileOutputStream(file).use { imageData.bitmap.compress(format, quality, it) }
        val bytes = file.readBytes()
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        file.delete()
        // The data field has the form data:<mimeType>;base64,<encoded bytes>.
        return apiOk(event).put("method", method).put("data", "data:$mimeType;base64,$base64").toString()
    }
}
