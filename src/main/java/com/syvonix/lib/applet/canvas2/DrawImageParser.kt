package com.syvonix.lib.applet.canvas2

import android.graphics.Bitmap
import android.util.Base64

import com.syvonix.lib.applet.canvas.image.ImageBitmap
import com.syvonix.lib.applet.modules.ext.orDefault

import java.nio.ByteBuffer

import org.json.JSONArray
import org.json.JSONObject

class DrawImageParser internal constructor() : CommandCodec<ImageParams> {

    override fun parse(data: JSONArray): ParseResult<ImageParams> {
        val imageDataJson = data.optJSONObject(0) ?: return ParseResult.empty()
        // getJSONObject, getInt and getString throw when a key is missing. If element 0 is not an
        // object, the result is empty.
        val imgData = imageDataJson.getJSONObject("imgData")
        val width = imgData.getInt("width")
        val height = imgData.getInt("height")
        val dataStr = imgData.getString("data")
        val x = imageDataJson.optDouble("x", 0.0).orDefault(0.0).toFloat()
        val y = imageDataJson.optDouble("y", 0.0).orDefault(0.0).toFloat()
        val dirtyX = imageDataJson.optInt("dirtyX", 0)
        val dirtyY = imageDataJson.optInt("dirtyY", 0)
        // Without explicit dirty bounds the region covers the whole image, from offset 0 to the
        // image's own width and height.
        val dirtyWidth = imageDataJson.optInt("dirtyWidth", width)
        val dirtyHeight = imageDataJson.optInt("dirtyHeight", height)
        // Pixel data arrives as base64-encoded ARGB_8888 bytes
        val byteArray = Base64.decode(dataStr, Base64.NO_WRAP)
        // Longs keep the product from overflowing Int. A 2 by 3 image needs 2*3*4 = 24 bytes, so a
        // non-positive size or fewer decoded bytes gives an empty result instead of a partial
        // bitmap.
        if (width <= 0 || height <= 0 || width.toLong() * height.toLong() * 4L > byteArray.size.toLong()) {
            return ParseResult.empty()
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // copyPixelsFromBuffer reads the bytes in the bitmap's own pixel layout, and the size
        // check above ensures they are all there.
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(byteArray))
        val imageBitmap = ImageBitmap(bitmap)
        return ParseResult.success(
            ImageParams(
                bitmap = imageBitmap,
                x = x,
                y = y,
                dirtyX = dirtyX,
                dirtyY = dirtyY,
                dirtyWidth = dirtyWidth,
                dirtyHeight = dirtyHeight
            )
        )
    }

    override fun apply(context: CanvasContext, data: ImageParams) {
        // Coordinates are cut to whole pixels, so x = 3.7 draws at 3.
        context.putImageData(
            data.bitmap,
            data.x.toInt(),
            data.y.toInt(),
            data.dirtyX,
            data.dirtyY,
            data.dirtyWidth,
            data.dirtyHeight
        )
    }

}
