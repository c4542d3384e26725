/*
 * Builds the table that maps each paint-setting method name to a factory of draw actions, and
 * wraps every step object with context.factory. The class acts both as a no-argument function that
 * returns the map and as a PaintFactoryScope. Steps built with this reach the same Canvas2DContext
 * through canvas2DContext that the other steps receive directly.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import kotlin.jvm.internal.Lambda

internal class PaintFactoryMapBuilder(val context: Canvas2DContext) :
    Lambda<Map<String, OnDrawActionFactory>>(0),
    Function0<Map<String, OnDrawActionFactory>>, PaintFactoryScope {
    /**
     * Gives the constructor's context to the steps that receive this scope.
     */
    override val canvas2DContext: Canvas2DContext
        get() = context

    /**
     * Each call creates a new map with new step objects; lookups go by exact method name, and a
     * name not listed here has no entry.
     */
    override fun invoke(): Map<String, OnDrawActionFactory> = mapOf(
        "setStrokeStyle" to context.factory(SetStrokeStylePaintStep(context)),
        "setFillStyle" to context.factory(SetFillStylePaintStep(this)),
        "setLineWidth" to context.factory(SetLineWidthPaintStep(this)),
        "setFont" to context.factory(SetFontPaintStep(context)),
        "setFontSize" to context.factory(SetFontSizePaintStep(context)),
        "setFontStyle" to context.factory(SetFontStylePaintStep(context)),
        "setFontFamily" to context.factory(SetFontFamilyPaintStep(context)),
        "setFontWeight" to context.factory(SetFontWeightPaintStep(context)),
        "setLineCap" to context.factory(SetLineCapPaintStep(context)),
        "setLineDash" to context.factory(SetLineDashPaintStep(context)),
        "setLineJoin" to context.factory(SetLineJoinPaintStep(context)),
        "setMiterLimit" to context.factory(SetMiterLimitPaintStep(context)),
        "setShadow" to context.factory(SetShadowPaintStep(context)),
        "setTextAlign" to context.factory(SetTextAlignPaintStep(this)),
        "setTextBaseline" to context.factory(SetTextBaselinePaintStep(this)),
        "setGlobalAlpha" to context.factory(SetGlobalAlphaPaintStep(this)),
        "setGlobalCompositeOperation" to context.factory(SetGlobalCompositeOperationPaintStep(this)),
        "setLineDashOffset" to context.factory(SetLineDashOffsetUnsupportedStep(this)),
    )
}
