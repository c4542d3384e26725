/*
 * Builds the lookup that turns a drawing command name into an OnDrawActionFactory, each made
 * through context.factory. Stroke, fill, clip, state and the curve commands use dedicated step
 * classes that receive this builder as their PathFactoryMap, so they share its context; the rest
 * are inline lambdas passed to context.thePath. Commands with arguments give thePath two lambdas:
 * the first reads numbers from data into a To or Rect, the second applies that value to the path.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.Rect
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.To
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

internal class PathFactoryMapBuilder(
    override val context: Canvas2DContext
) : () -> Map<String, OnDrawActionFactory>, PathFactoryMap {

    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
            "strokePath" to context.factory(StrokePathStep(this))
            , "fillPath" to context.factory(FillPathStep(this))
            , "clip" to context.factory(ClipPathStep(this))
            , "state" to context.factory(StatePathStep(this))
            , "beginPath" to context.factory { _, _ ->
                context.thePath(BeginPathResetAction)
            }
            , "closePath" to context.factory { _, _ ->
                context.thePath { _, _, path ->
                    path.close()
                }
            }

            , "moveTo" to context.factory { _, data ->
                context.thePath({
                    // Missing entries fall back to 0.0, so data [5] gives To(5f, 0f) and the path
                    // moves to (5f, 0f).
                    val x = data.optDouble(0, 0.0).toFloat()
                    val y = data.optDouble(1, 0.0).toFloat()
                    To(x, y)
                }) { _, _, path, p ->
                    path.moveTo(p.x, p.y)
                }
            }

            , "lineTo" to context.factory { _, data ->
                context.thePath({
                    val x = data.optDouble(0, 0.0).toFloat()
                    val y = data.optDouble(1, 0.0).toFloat()
                    To(x, y)
                }) { _, _, path, p ->
                    path.lineTo(p.x, p.y)
                }
            }

            , "rect" to context.factory { _, data ->
                context.thePath({
                    // Unlike moveTo and lineTo, these reads give no fallback, so a missing entry
                    // takes optDouble's own default; data [1, 2, 3, 4] gives Rect(1f, 2f, 3f, 4f).
                    val x = data.optDouble(0).toFloat()
                    val y = data.optDouble(1).toFloat()
                    val width = data.optDouble(2).toFloat()
                    val height = data.optDouble(3).toFloat()
                    Rect(x, y, width, height)
                }) { _, _, path, p ->
                    path.addRect(p.rect)
                }
            }

            , "arc" to context.factory(ArcPathStep(this))

            , "arcTo" to context.factory(ArcToPathStep(this))

            , "bezierCurveTo" to context.factory(BezierCurveToPathStep(this))

            , "quadraticCurveTo" to context.factory(QuadraticCurveToPathStep(this))
        )
    }

}
