/*
 * Builds the table that maps each 2D canvas command name, such as "save" or "translate", to a
 * factory that turns that command's JSON arguments into a draw step bound to the shared
 * Canvas2DContext. Most entries delegate to separate step classes. The rest are inline steps: a
 * create-time part parses the arguments once, and a draw part applies them to the Canvas. The
 * "save" and "restore" steps share the context's paint stack and save-count stack, so they must
 * pair up in draw order.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

internal class CanvasFactoryMapBuilder(val context: Canvas2DContext) : () -> Map<String, OnDrawActionFactory>,
    CanvasFactoryScope {
    override val owner: Canvas2DContext
        get() = context

    /**
     * A new map is built on each call, and every value is wrapped by context.factory, so the
     * inline lambdas receive the command name and its JSON arguments.
     */
    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
                "setSize" to context.factory(SetSizeCanvasStep(this)),
                "clearRect" to context.factory(ClearRectCanvasStep(this)),
                "fillText" to context.factory(FillTextCanvasStep(this)),
                "strokeText" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder(StrokeTextCreator(data))
                            .onDraw(StrokeTextDraw).createStep(context)
                },
                "save" to context.factory { _, _ ->
                    Canvas2DContext.CreateExtraAction.builder { MyPaint() }.onDraw { canvas, paint, t ->
                        t.set(paint)
                        // The copied paint and the canvas save count are pushed together, which
                        // keeps both stacks at the same depth for the matching restore.
                        context.savedPaints.push(t)
                        context.onDrawStates.saveCountStack.push(canvas.save())
                    }.createStep(context)
                },
                "restore" to context.factory { _, _ ->
                    context.onDrawOnly { canvas, paint ->
                        if (context.savedPaints.isNotEmpty()) {
                            // A restore with no saved paint does nothing; otherwise both stacks
                            // are popped as a pair.
                            paint.set(context.savedPaints.pop())
                            canvas.restoreToCount(context.onDrawStates.saveCountStack.pop())
                        }
                    }
                },
                "rotate" to context.factory { _, data ->
                    context.newStep(object : Canvas2DContext.CreateExtraAction<Float>() {
                        override fun onCreateExtra(): Float {
                            // Arguments arrive in radians and Canvas.rotate takes degrees, so
                            // 1.5708 becomes about 90f.
                            return Math.toDegrees(data.optDouble(0).orDefault(0)).toFloat()
                        }

                        override fun onDraw(canvas: Canvas, paint: MyPaint, t: Float) {
                            canvas.rotate(t)
                        }
                    })
                },
                "scale" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder {
                        // Only the two scale factors come from the arguments, and skew and
                        // translate stay zero. The Matrix is allocated once at create time and
                        // overwritten by getMatrix on every draw.
                        Canvas2DContext.Transform(
                                data.optDouble(0).toFloat(),
                                data.optDouble(1).toFloat(),
                                0f,
                                0f,
                                0f,
                                0f,
                                Matrix()
                        )
                    }.onDraw { canvas, _, t ->
                        canvas.getMatrix(t.matrix)
                        // The scale is pre-applied to the current canvas matrix, so it acts in the
                        // current user space. With zero skew and translate, the next two calls
                        // leave the matrix unchanged.
                        t.matrix.preScale(t.scaleX, t.scaleY)
                        t.matrix.postSkew(t.skewX, t.skewY)
                        t.matrix.postTranslate(t.translateX * context.xScale, t.translateY * context.yScale)
                        canvas.setMatrix(t.matrix)
                    }.createStep(context)
                },
                "translate" to context.factory { _, data ->
                    context.newStep(object : Canvas2DContext.CreateExtraAction<PointF>() {
                        override fun onCreateExtra(): PointF {
                            return PointF(
                                    data.optDouble(0).toFloat(),
                                    data.optDouble(1).toFloat()
                            )
                        }

                        override fun onDraw(canvas: Canvas, paint: MyPaint, t: PointF) {
                            canvas.translate(t.x, t.y)
                        }
                    })
                },
                "setTransform" to context.factory(SetTransformCanvasStep(this)),
                "transform" to context.factory(TransformCanvasStep(this)),
                "drawImage" to context.factory(DrawImageCanvasStep(this)),
                "preloadImage" to context.factory(PreloadImageCanvasStep(this))
        )
    }
}
