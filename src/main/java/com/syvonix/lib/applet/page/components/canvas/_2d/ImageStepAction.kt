/*
 * Image draw action whose onDrawImage logs the canvas id and method name and then draws the bitmap
 * through the image paint. The factory reference is kept only to reach scope.owner for that log.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.step.ImageDrawAction
import org.json.JSONArray

/**
 *
 * @Description: 描述像素图片片段行为
 */
class ImageStepAction internal constructor(
    private val factory: DrawImageCanvasStep,
    private val method: String,
    data: JSONArray,
    context: Context,
    imageData: JSONArray
) : ImageDrawAction(context, imageData) {

    override fun onDrawImage(canvas: Canvas, result: Bitmap, srcRect: Rect, dstRectF: RectF, paint: MyPaint) {
        FLog.d("Canvas2DContext", "onDrawImage(${factory.scope.owner.iCanvas.canvasId} - $method)")
        // drawBitmap scales the srcRect part of the bitmap to fill dstRectF, so a 100x100 source
        // drawn into a 200x50 destination is stretched 2x wide and 0.5x tall.
        canvas.drawBitmap(result, srcRect, dstRectF, paint.toImagePaint())
    }
}
