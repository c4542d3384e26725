package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.text.PaintStyle
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray

/**
 * The canvas2 commands: each method name of a batch maps to a provider of a codec that parses the
 * method's JSON arguments and applies them to a [CanvasContext].
 */
object CanvasCommands {

    private const val TAG = "CanvasCommands"

    /**
     * A parsed value, or empty when the arguments could not be read (the command is then skipped).
     */
    class Result<T> private constructor(val value: T?, val isSuccess: Boolean) {
        companion object {
            fun <T> of(value: T): Result<T> = Result(value, true)

            fun <T> success(value: T): Result<T> = of(value)

            fun <T> empty(): Result<T> = Result(null, false)
        }
    }

    data class ArcArgs(
        val x: Float,
        val y: Float,
        val r: Float,
        val sAngle: Float,
        val eAngle: Float,
        val counterclockwise: Boolean
    )

    data class BezierArgs(
        val cp1x: Float,
        val cp1y: Float,
        val cp2x: Float,
        val cp2y: Float,
        val x: Float,
        val y: Float
    )

    /**
     * The arguments of arcTo: the corner point (x, y), the end point (width, height) and the
     * radius.
     */
    data class QuadraticArgs(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val endRadius: Float
    )

    data class RectArgs(val x: Float, val y: Float, val width: Float, val height: Float)

    data class Point2(val x: Float, val y: Float)

    data class DrawState(
        val style: PaintStyle,
        val globalAlpha: Float,
        val textAlign: String,
        val text: String
    )

    private fun <T> command(parser: (JSONArray) -> Result<T>, action: (CanvasContext, T) -> Unit): CommandProvider {
        @Suppress("UNCHECKED_CAST")
        return ParseApplyCommandProvider(parser) { context, value -> action(context, value as T) }
    }

    private val providers: Map<String, CommandProvider> = hashMapOf(
        "arc" to command(ParseArcArgs, ArcAction),
        "arcTo" to command(ParseQuadraticArgs, QuadraticCurveAction),
        "beginPath" to LazyCommandProvider(FunctionCommandFactory(BeginPathAction)),
        "bezierCurveTo" to command(ParseBezierArgs, BezierCurveAction),
        "clearRect" to command(RectParser, FillRectAction),
        "closePath" to LazyCommandProvider(FunctionCommandFactory(ClosePathAction)),
        "fill" to LazyCommandProvider(FunctionCommandFactory(FillAction)),
        "fillRect" to command(RectParser, FillRectFAction),
        "fillText" to command(TextParser, FillTextAction),
        "lineTo" to command(PointParser, LineToAction),
        "moveTo" to command(PointParser, MoveToAction),
        "putImageData" to LazyCommandProvider(ImageParserFactory),
        "rect" to command(RectParser, RectAction),
        "restore" to LazyCommandProvider(FunctionCommandFactory(RestoreAction)),
        "save" to LazyCommandProvider(FunctionCommandFactory(SaveAction)),
        "setFillStyle" to command(ParseStringArgs, SetFillColorAction),
        "setFont" to command(ParseStringArgs, SetFontAction),
        "setGlobalAlpha" to LazyCommandProvider(AlphaParserFactory),
        "setLineDash" to command(LineDashParser, SetLineDashAction),
        "setLineWidth" to command(FloatParser, SetLineWidthAction),
        "setStrokeStyle" to command(ParseStringArgs, SetStrokeColorAction),
        "setTextAlign" to command(ParseStringArgs, SetTextAlignAction),
        "setTransform" to command(ParseTransformArgs, SetTransformAction),
        "stroke" to LazyCommandProvider(FunctionCommandFactory(StrokeAction)),
        "strokeRect" to command(RectParser, StrokeRectAction),
        "strokeText" to command(TextParser, StrokeTextAction),
        "transform" to command(ParseMatrixValues, TransformAction)
    )

    fun getProvider(method: String): CommandProvider? = providers[method]

    /**
     * Parses and applies one command; an unknown method or unreadable arguments skip it.
     */
    fun apply(context: CanvasContext, method: String, data: JSONArray?) {
        val provider = providers[method]
        if (provider == null) {
            FLog.w(TAG, "unsupported canvas method $method")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val codec = provider.createCodec() as CommandCodec<Any?>
        val result = codec.parse(data ?: JSONArray())
        if (result.isSuccess) {
            codec.apply(context, result.value)
        } else {
            FLog.w(TAG, "bad arguments for canvas method $method")
        }
    }
}

/** The parse result under the name the codecs use. */
typealias ParseResult<T> = CanvasCommands.Result<T>

/** A point under the name the point parser uses. */
typealias PointParams = CanvasCommands.Point2

/**
 * Parses one method's JSON arguments and applies them to a context.
 */
interface CommandCodec<T> {
    fun parse(data: JSONArray): ParseResult<T>

    fun apply(context: CanvasContext, data: T)
}

/**
 * Gives the codec of one method.
 */
interface CommandProvider {
    fun createCodec(): CommandCodec<*>
}

data class TextParams(val text: String, val x: Float, val y: Float)

data class ImageParams(
    val bitmap: com.syvonix.lib.applet.canvas.image.ImageBitmap,
    val x: Float,
    val y: Float,
    val dirtyX: Int,
    val dirtyY: Int,
    val dirtyWidth: Int,
    val dirtyHeight: Int
)
