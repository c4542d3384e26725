package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.graphics.canvas.path.CanvasPath
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import com.syvonix.lib.applet.page.components.canvas._2d.step.SampleDrawAction
import com.syvonix.lib.applet.utils.runAsync
import java.io.File
import java.util.Stack
import kotlin.math.roundToInt
import org.json.JSONArray

/**
 * The 2D context of a page canvas. A batch of commands ([{method, data}]) is turned into draw
 * steps through the canvas, paint and path factory maps; the steps are kept and replayed, in
 * order, whenever the canvas renders (a later batch replaces them unless it is drawn with
 * reserve). Coordinates are logical (dp): the canvas is scaled by xScale / yScale, the pixels per
 * logical unit, which a setSize command may change.
 */
open class Canvas2DContext(override val iCanvas: ICanvas) : ICanvasContext {

    val context: Context
        get() = iCanvas.getContext()

    override val canvasType: ICanvasContext.Type = ICanvasContext.Type.TWO_D
    override val contextAttributes: Any? = null
    override val isContextLost: Boolean = false

    override fun initV8Runtime(v8: V8) {
    }

    var xScale: Float = iCanvas.pixelRatioX
    var yScale: Float = iCanvas.pixelRatioY

    /**
     * The paint state saved by each save command, restored by restore.
     */
    val savedPaints = Stack<MyPaint>()
    val onDrawStates = OnDrawStates()

    /**
     * While the commands of a clip are parsed, path steps act on clipPath instead of the path.
     */
    var isClipping = false
    val clipPath = CanvasPath()
    var clipSaveCount = -1

    private val paint = MyPaint()
    private val path = CanvasPath()
    private val steps = mutableListOf<DrawStep>()

    private val canvasFactoryMap by lazy(CanvasFactoryMapBuilder(this))
    private val paintFactoryMap by lazy(PaintFactoryMapBuilder(this))
    private val pathFactoryMap by lazy(PathFactoryMapBuilder(this))

    class OnDrawStates {
        val saveCountStack = Stack<Int>()
        var lastState: State? = null
    }

    fun factory(block: (String, JSONArray) -> DrawStep?): OnDrawActionFactory {
        return NamedDrawStepFactory { method, data ->
            block(method, data) ?: newStep(UnsupportedAction(method, data))
        }
    }

    fun newStep(action: OnDrawAction): DrawStep = ActionStep(action)

    fun newStep(action: SizeChangeAction): DrawStep = newStep(object : SampleDrawAction<SizeF>(SizeF()) {
        override fun onPrepare(paint: MyPaint, param: SizeF) = action.onPrepare(paint, param)
        override fun onDraw(canvas: Canvas, paint: MyPaint, param: SizeF) = action.onDraw(canvas, paint, param)
    })

    fun onDrawOnly(drawAction: (Canvas, MyPaint) -> Unit): DrawStep =
        newStep(DrawOnlyAction(drawAction))

    /**
     * A step on the path (the clip path while a clip is parsed).
     */
    fun thePath(pathAction: (Canvas, MyPaint, CanvasPath) -> Unit): DrawStep {
        val target = currentPath()
        return onDrawOnly { canvas, paint -> pathAction(canvas, paint, target) }
    }

    /**
     * A step on the path whose parameters are made once, when the step is created.
     */
    fun <T> thePath(parameters: () -> T, pathAction: (Canvas, MyPaint, CanvasPath, T) -> Unit): DrawStep {
        val target = currentPath()
        return CreateExtraAction.builder { Pair(target, parameters()) }
            .onDraw(PathAndParamsDraw(pathAction))
            .createStep(this)
    }

    private fun currentPath(): CanvasPath = if (isClipping) clipPath else path

    /**
     * The steps of the commands [{method, data}]; a method no map knows gives an unsupported step.
     */
    fun parse(data: JSONArray): List<DrawStep> {
        val result = mutableListOf<DrawStep>()
        for (i in 0 until data.length()) {
            val action = data.optJSONObject(i) ?: continue
            val method = action.optString("method")
            val args = action.optJSONArray("data") ?: JSONArray()
            val factory = canvasFactoryMap[method] ?: paintFactoryMap[method] ?: pathFactoryMap[method]
            val step = factory?.create(method, args)
                ?: newStep(UnsupportedAction(method, args)).also { it.name = method }
            result.add(step)
        }
        return result
    }

    fun hasAction(steps: List<DrawStep>, name: String): Boolean = steps.any { it.name == name }

    /**
     * Draws a batch of commands: they replace the steps drawn so far, or are added to them when
     * reserve is true.
     */
    fun draw(actions: JSONArray, reserve: Boolean) {
        val newSteps = parse(actions)
        newSteps.forEach { it.onCreate() }
        if (!reserve) {
            ClearAndRecycleSteps(steps)
        }
        steps.addAll(newSteps)
        invalidate()
    }

    fun invalidate() {
        iCanvas.renderer()
    }

    /**
     * Replays every step on canvas, from a fresh state.
     */
    fun onDraw(canvas: Canvas) {
        paint.restoreDefaults()
        path.reset()
        clipPath.reset()
        savedPaints.clear()
        onDrawStates.saveCountStack.clear()
        onDrawStates.lastState = null
        clipSaveCount = -1
        val saveCount = canvas.save()
        canvas.scale(xScale, yScale)
        steps.forEach {
            it.onPrepare()
            it.onDraw(canvas)
        }
        canvas.restoreToCount(saveCount)
    }

    fun release() {
        ClearAndRecycleSteps(steps)
    }

    /**
     * The RGBA pixels of the logical rectangle (x, y, width, height), as width x height pixels.
     */
    fun getImageData(x: Int, y: Int, width: Int, height: Int): ImageData {
        val bitmap = iCanvas.bitmap ?: throw IllegalStateException("The canvas has no content")
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val src = android.graphics.Rect(0, 0, bitmap.width, bitmap.height)
        val dst = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        canvas.setMatrix(Matrix().apply {
            setScale(1f / xScale, 1f / yScale)
            preTranslate(-x * xScale, -y * yScale)
        })
        canvas.drawBitmap(bitmap, src, dst, Paint(Paint.FILTER_BITMAP_FLAG))
        val pixels = IntArray(width * height)
        result.getPixels(pixels, 0, width, 0, 0, width, height)
        result.recycle()
        val bytes = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { i, color ->
            bytes[i * 4] = Color.red(color).toByte()
            bytes[i * 4 + 1] = Color.green(color).toByte()
            bytes[i * 4 + 2] = Color.blue(color).toByte()
            bytes[i * 4 + 3] = Color.alpha(color).toByte()
        }
        return ImageData(bytes, width, height)
    }

    /**
     * Puts the dirty rectangle of the RGBA pixels (width x height) at the logical (x, y), replacing
     * what is there.
     */
    fun putImageData(
        bytes: ByteArray, width: Int, height: Int, x: Float, y: Float,
        dirtyX: Int, dirtyY: Int, dirtyWidth: Int, dirtyHeight: Int
    ) {
        val pixels = IntArray(width * height) {
            Color.argb(
                bytes[it * 4 + 3].toInt() and 0xff,
                bytes[it * 4].toInt() and 0xff,
                bytes[it * 4 + 1].toInt() and 0xff,
                bytes[it * 4 + 2].toInt() and 0xff
            )
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        val src = android.graphics.Rect(dirtyX, dirtyY, dirtyX + dirtyWidth, dirtyY + dirtyHeight)
        val dst = RectF(x + dirtyX, y + dirtyY, x + dirtyX + dirtyWidth, y + dirtyY + dirtyHeight)
        val replace = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
        val step = CreateExtraAction.builder { bitmap }
            .onDraw { canvas, _, image ->
                canvas.save()
                canvas.setMatrix(null)
                canvas.scale(xScale, yScale)
                canvas.drawBitmap(image, src, dst, replace)
                canvas.restore()
            }
            .onRecycle(RecycleBitmapAction)
            .createStep(this)
        step.onCreate()
        steps.add(step)
        invalidate()
    }

    /**
     * Writes the logical rectangle (x, y, width, height) as an image file in tempDir, destWidth x
     * destHeight pixels (the rectangle's own pixel size where not positive); the file is made on
     * a worker thread and handed to onSuccess or the error to onFail there.
     */
    open fun canvasToTempFilePath(
        tempDir: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        val bitmap = iCanvas.bitmap
        if (bitmap == null) {
            onFail(IllegalStateException("The canvas has no content"))
            return
        }
        val xInPx = (x * xScale).roundToInt()
        val yInPx = (y * yScale).roundToInt()
        val widthInPx = (width * xScale).roundToInt()
        val heightInPx = (height * yScale).roundToInt()
        val type = if (fileType == "jpg" || fileType == "jpeg") "jpg" else "png"
        runAsync(
            CanvasToTempFileTask(
                bitmap, xInPx, yInPx, widthInPx, heightInPx,
                if (destWidth > 0) destWidth else widthInPx,
                if (destHeight > 0) destHeight else heightInPx,
                tempDir, type, IsPngFileType(type),
                (quality.coerceIn(0f, 1f) * 100).roundToInt()
            )
        ).onSuccess(TempFileSavedCallback(onSuccess))
            .onError(TempFileSaveErrorCallback(onFail))
            .start()
    }

    private inner class ActionStep(private val action: OnDrawAction) : DrawStep {
        override var name: String = ""
        override fun onPrepare() = action.onPrepare(paint)
        override fun onCreate() = action.onCreate(paint)
        override fun onDraw(canvas: Canvas) = action.onDraw(canvas, paint)
        override fun onRecycle() = action.onRecycle()
    }

    /**
     * An action whose extra value is made once, on create, and handed to every draw.
     */
    abstract class CreateExtraAction<T> : OnDrawAction {
        private var extra: T? = null
        private var created = false

        abstract fun onCreateExtra(): T
        abstract fun onDraw(canvas: Canvas, paint: MyPaint, t: T)
        open fun onRecycle(t: T) {}

        override fun onCreate(paint: MyPaint) {
            extra = onCreateExtra()
            created = true
        }

        override fun onPrepare(paint: MyPaint) {}

        @Suppress("UNCHECKED_CAST")
        override fun onDraw(canvas: Canvas, paint: MyPaint) {
            if (created) onDraw(canvas, paint, extra as T)
        }

        @Suppress("UNCHECKED_CAST")
        override fun onRecycle() {
            if (created) onRecycle(extra as T)
        }

        class Builder<T>(private val generate: () -> T) {
            private var storeAction: (Canvas, MyPaint, T) -> Unit = { _, _, _ -> }
            private var recycleAction: (T) -> Unit = {}

            fun onDraw(storeAction: (Canvas, MyPaint, T) -> Unit): Builder<T> {
                this.storeAction = storeAction
                return this
            }

            fun onRecycle(recycleAction: (T) -> Unit): Builder<T> {
                this.recycleAction = recycleAction
                return this
            }

            fun createStep(context: Canvas2DContext): DrawStep {
                val draw = storeAction
                val recycle = recycleAction
                return context.newStep(object : CreateExtraAction<T>() {
                    override fun onCreateExtra(): T = generate()
                    override fun onDraw(canvas: Canvas, paint: MyPaint, t: T) = draw(canvas, paint, t)
                    override fun onRecycle(t: T) = recycle(t)
                })
            }
        }

        companion object {
            fun <T> builder(generate: () -> T): Builder<T> = Builder(generate)
        }
    }

    interface SizeChangeAction {
        fun onPrepare(paint: MyPaint, size: SizeF)
        fun onDraw(canvas: Canvas, paint: MyPaint, size: SizeF)
    }

    class SizeF {
        var width = 0f
            private set
        var height = 0f
            private set

        fun setSize(width: Float, height: Float) {
            this.width = width
            this.height = height
        }
    }

    class Transform(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float,
        val matrix: Matrix
    )

    /**
     * A transform (a, b, c, d, e, f) of a path command, given as (a, d, c, b, e, f).
     */
    class State(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float
    ) {
        val matrix = Matrix()
    }

    class Text(val text: String, val x: Float, val y: Float, val maxWidth: Float)

    class ShadowLayer(val radius: Float, val dx: Float, val dy: Float, val shadowColor: Int)

    class Arc(val x: Float, val y: Float, val radius: Float, val startDegrees: Float, val sweepDegrees: Float) {
        val rect = RectF(x - radius, y - radius, x + radius, y + radius)
    }

    class ArcTo(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val radius: Float)

    class BezierCurveTo(val cp1x: Float, val cp1y: Float, val cp2x: Float, val cp2y: Float, val x: Float, val y: Float)

    class QuadraticCurveTo(val cpx: Float, val cpy: Float, val x: Float, val y: Float)

    class Rect(val x: Float, val y: Float, val width: Float, val height: Float) {
        val rect = RectF(x, y, x + width, y + height)
    }

    class To(val x: Float, val y: Float)

    /**
     * A command this canvas does not draw: it is logged and skipped.
     */
    class UnsupportedAction(private val method: String, private val data: JSONArray) : OnDrawAction {
        override fun onPrepare(paint: MyPaint) {}

        override fun onCreate(paint: MyPaint) {
            FLog.w(TAG, "unsupported canvas method $method($data)")
        }

        override fun onDraw(canvas: Canvas, paint: MyPaint) {}
        override fun onRecycle() {}
    }

    class ImageData(val bytes: ByteArray, val width: Int, val height: Int)

    companion object {
        private const val TAG = "Canvas2DContext"

        val LINE_CAPS: Collection<String> = setOf("butt", "round", "square")
        val LINE_JOINS: Collection<String> = setOf("bevel", "round", "miter")
        val TEXT_ALIGNS: Collection<String> = setOf("left", "right", "center", "start", "end")
    }
}
