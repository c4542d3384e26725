/*
 * Exports a region of a 2D canvas to a file in the file manager's write directory, reading the
 * region, output size, file type and quality from options. It passes itself to the success and
 * error callbacks, which read its callback and event.
 */
package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import java.io.File
import kotlin.math.roundToInt
import org.json.JSONObject

class ToTempFilePathAction(
    val api: CanvasApi,
    val options: JSONObject,
    val callback: ICallback?,
    val event: String
) : Function1<Canvas2DContext, Unit> {

    override fun invoke(p1: Canvas2DContext) {
        canvasToTempFilePath(p1)
    }

    fun canvasToTempFilePath(canvas: Canvas2DContext) {
        val dir = CanvasApi.fileManager(api).getDirForWrite()
        val x = options.optDouble("x").orDefault(0.0).toFloat()
        val y = options.optDouble("y").orDefault(0.0).toFloat()
        // An omitted width or height spans from the origin to the canvas edge in dp, so a canvas
        // 375 wide with x 25 gives 350.
        val width = options.optDouble("width").orDefault(canvas.iCanvas.widthDp - x).toFloat()
        val height = options.optDouble("height").orDefault(canvas.iCanvas.heightDp - y).toFloat()
        // -1 marks an omitted destination size, and given values are rounded, so 99.5 becomes 100.
        val destWidth = options.optDouble("destWidth").orDefault(-1).roundToInt()
        val destHeight = options.optDouble("destHeight").orDefault(-1).roundToInt()
        // The file type defaults to png and the quality defaults to 1.0.
        val fileType = options.optString("fileType", "png")
        val quality = options.optDouble("quality", 1.0).toFloat()
        canvas.canvasToTempFilePath(
            dir, x, y, width, height, destWidth, destHeight, fileType, quality,
            ToTempFileSuccessCallback(this),
            ToTempFileErrorCallback(this)
        )
    }
}
