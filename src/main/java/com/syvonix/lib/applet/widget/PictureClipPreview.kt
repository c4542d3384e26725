/*
 * Shows one bitmap that the user can pinch to zoom and drag, keeping its on-screen position in
 * imageRect and drawing the bitmap stretched into that rectangle. Sizing starts in fitImageToView,
 * which letterboxes the bitmap into the view and saves that fit as initialRect; onSizeChanged,
 * setBitmapResource and reloadBitmap all lead back to it. Touch events feed a ScaleGestureDetector
 * whose listener rescales imageRect, while single-finger moves shift it. On finger up the
 * rectangle is refit if it shrank below the fit, pushed toward the view edges, recentred
 * vertically, and dragging is allowed again.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.clear
import com.syvonix.lib.applet.utils.getMatrixValues
import kotlin.math.min

/**
 * 图片预览裁剪控件
 */
class PictureClipPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Lower bound of the total zoom relative to the initial fit; the upper bound of 2 is
         * written inline in onScale.
         */
        private const val MIN_SCALE = 0.1f
    }

    /**
     * Cached sizes, all 0 until onSizeChanged or setBitmapResource fills them.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    private var bitmapWidth = 0
    private var bitmapHeight = 0

    /**
     * Both fields point to the same bitmap after setBitmapResource and reloadBitmap; a null bitmap
     * makes onDraw and reloadBitmap return early.
     */
    private var originalBitmap: Bitmap? = null
    private var bitmap: Bitmap? = null
    /**
     * Set by onScale and cleared only on ACTION_UP, so once a pinch starts no drag is applied
     * until the last finger lifts.
     */
    private var isScaling = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    private val tag = "PictureClipPreview"
    private val matrix = Matrix()
    private val imageRect = RectF()
    private val viewRect = RectF()
    private val initialRect = RectF()

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            isScaling = true
            // 获取当前的缩放倍数: the total zoom so far, as imageRect's width over its initial width
            // (the matrix holds only the last step, as setScale replaces it each event).
            val matrixScaleX = if (initialRect.width() > 0f) imageRect.width() / initialRect.width() else matrix.getMatrixValues()[Matrix.MSCALE_X]
            var scaleFactor = detector.scaleFactor
            // Clamps the step so the total zoom times the factor stays within 0.1 to 2, e.g. a
            // zoom of 1.8 and factor 1.5 gives a factor of 2 / 1.8 ≈ 1.11.
            if (matrixScaleX * scaleFactor <= MIN_SCALE) {
                // Example: total zoom 0.2 and factor 0.4 would give 0.08, so the factor becomes
                // 0.1 / 0.2 = 0.5 and the zoom lands exactly on 0.1.
                scaleFactor = MIN_SCALE / matrixScaleX
            }
            if (matrixScaleX * scaleFactor >= 2f) {
                scaleFactor = 2f / matrixScaleX
            }
            // setScale replaces the matrix each event, so the mapping applied to imageRect is this
            // step's factor about the focus point; imageRect carries the running total.
            matrix.setScale(scaleFactor, scaleFactor, detector.focusX, detector.focusY)
            // Scales imageRect in place about the focus point, e.g. factor 2 with focus x 100
            // moves a left edge at 50 to 100 + (50 - 100) * 2 = 0.
            matrix.mapRect(imageRect)
            return true
        }
    }

    /**
     * onTouchEvent passes it every event before its own handling, so a pinch can set isScaling
     * before the move check runs.
     */
    private val scaleDetector = ScaleGestureDetector(context, scaleListener)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bitmap == null)
            return
        canvas.clear()
        canvas.save()
        // 绘制
        bitmap?.let {
            // A null source rect stretches the whole bitmap into imageRect, so zoom and drag are
            // drawn purely by changing that rectangle.
            canvas.drawBitmap(it, null, imageRect, null)
        }
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        // Any resize discards the current zoom and drag and refits from scratch.
        fitImageToView()
    }

    /**
     * 初始化
     */
    private fun fitImageToView() {
        // view矩形
        viewRect.set(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // scale 用来计算缩放后的bitmap宽高
        val scaleFactor = min(viewRect.width() / bitmapWidth, viewRect.height() / bitmapHeight)
        FLog.d(tag, "scaleFactor=$scaleFactor")
        // 图片左上角的点的 x, y 坐标
        val x = (viewWidth - bitmapWidth * scaleFactor) * 0.5f
        val y = (viewHeight - bitmapHeight * scaleFactor) * 0.5f
        // 图片矩形
        imageRect.set(x, y, viewWidth - x, viewHeight - y)
        // 记录初始imageRect，后续限制矩形大小不能小于此
        initialRect.set(imageRect)
    }

    /**
     * 限制 imageRect 位置
     */
    private fun constrainImageRect() {
        // A pinch that left the image smaller than the fit on either axis is undone by refitting,
        // which also discards any drag.
        if (imageRect.width() < initialRect.width() || imageRect.height() < initialRect.height()) {
            fitImageToView()
        }
        // The checks run left, top, right, bottom, so when the image is narrower than the view the
        // right-edge shift applied last decides where it ends up; the vertical result is then
        // replaced by centerImageVertically on ACTION_UP.
        if (imageRect.left > viewRect.left)
            imageRect.offset(viewRect.left - imageRect.left, 0f)
        if (imageRect.top > viewRect.top)
            imageRect.offset(0f, viewRect.top - imageRect.top)
        if (imageRect.right < viewRect.right)
            imageRect.offset(viewRect.right - imageRect.right, 0f)
        if (imageRect.bottom < viewRect.bottom)
            imageRect.offset(0f, viewRect.bottom - imageRect.bottom)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isScaling && viewRect.contains(event.x, event.y) && imageRect.contains(event.x, event.y)) {
                    imageRect.offset(event.x - lastTouchX, event.y - lastTouchY)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
            // Order matters: constrain the rectangle, then recentre it vertically on initialRect,
            // then re-enable dragging.
            MotionEvent.ACTION_UP -> {
                lastTouchX = 0f
                lastTouchY = 0f
                constrainImageRect()
                centerImageVertically()
                endScaling()
            }
        }
        // Every event requests a redraw and is reported as consumed.
        postInvalidate()
        return true
    }

    fun setBitmapResource(bitmap: Bitmap) {
        // A first bitmap set before layout just redraws and waits for onSizeChanged to fit it;
        // otherwise the bitmap is refit at once.
        val reLoad = this.bitmap != null
        this.originalBitmap = bitmap
        this.bitmap = bitmap
        bitmapWidth = bitmap.width
        bitmapHeight = bitmap.height
        if (reLoad || viewWidth > 0) {
            reloadBitmap()
        } else {
            postInvalidate()
        }
    }

    /**
     * 垂直方向对其中心
     */
    private fun centerImageVertically() {
        // Only y moves, e.g. image centre 300 and initial centre 250 give an offset of -50; the
        // horizontal position from dragging or constrainImageRect is kept.
        val imageCenterY = imageRect.centerY()
        val initialCenterY = initialRect.centerY()
        val yOffset = initialCenterY - imageCenterY
        imageRect.offset(0f, yOffset)
    }

    fun reloadBitmap() {
        // Does nothing until a bitmap has been set; afterwards bitmap is reset to originalBitmap
        // and refit with the current view size.
        val originalBitmap = originalBitmap ?: return
        if (bitmap == null)
            return
        bitmap = originalBitmap
        bitmapWidth = bitmap?.width.orZero()
        bitmapHeight = bitmap?.height.orZero()
        // Clears the last scale step; the zoom itself lives in imageRect, which fitImageToView
        // resets right after.
        matrix.reset()
        fitImageToView()
        centerImageVertically()
        postInvalidate()
    }

    /**
     * End scaling so that dragging is allowed again
     */
    private fun endScaling() {
        isScaling = false
    }
}
