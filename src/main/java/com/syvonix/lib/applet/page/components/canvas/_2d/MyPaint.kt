package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface

/**
 * The drawing state of a 2D canvas: the paint settings shared by fill and stroke (line width,
 * caps, font, composite operation, shadow), plus the fill and stroke styles (a colour or a
 * shader), the global alpha and the text baseline. The paint handed to the canvas comes from
 * toFillPaint, toStrokePaint or toImagePaint.
 */
class MyPaint : Paint() {

    var textBaseline: String = "alphabetic"

    /**
     * 0..255, multiplied into the alpha of every fill, stroke and image.
     */
    var globalAlpha: Int = 255

    private var fillColor = Color.BLACK
    private var fillShader: Shader? = null
    private var strokeColor = Color.BLACK
    private var strokeShader: Shader? = null

    private var fontStyle = Typeface.NORMAL
    private var fontWeight = Typeface.NORMAL
    private var fontFamily: Typeface = Typeface.DEFAULT

    private val outPaint = Paint()

    init {
        initDefaults()
    }

    private fun initDefaults() {
        isAntiAlias = true
        strokeWidth = 1f
        strokeMiter = 10f
        textSize = 10f
        typeface = Typeface.DEFAULT
    }

    /**
     * Back to the state of a new canvas context.
     */
    fun restoreDefaults() {
        reset()
        initDefaults()
        textBaseline = "alphabetic"
        globalAlpha = 255
        fillColor = Color.BLACK
        fillShader = null
        strokeColor = Color.BLACK
        strokeShader = null
        fontStyle = Typeface.NORMAL
        fontWeight = Typeface.NORMAL
        fontFamily = Typeface.DEFAULT
    }

    fun set(src: MyPaint) {
        super.set(src)
        textBaseline = src.textBaseline
        globalAlpha = src.globalAlpha
        fillColor = src.fillColor
        fillShader = src.fillShader
        strokeColor = src.strokeColor
        strokeShader = src.strokeShader
        fontStyle = src.fontStyle
        fontWeight = src.fontWeight
        fontFamily = src.fontFamily
    }

    fun setFillStyle(color: Int) {
        fillColor = color
        fillShader = null
    }

    fun setFillStyle(shader: Shader) {
        fillShader = shader
    }

    fun setStrokeStyle(color: Int) {
        strokeColor = color
        strokeShader = null
    }

    fun setStrokeStyle(shader: Shader) {
        strokeShader = shader
    }

    /**
     * "normal", "italic" or "oblique".
     */
    fun setFontStyle(style: String) {
        fontStyle = if (style == "italic" || style == "oblique") Typeface.ITALIC else Typeface.NORMAL
        applyTypeface()
    }

    /**
     * "normal", "bold", or a number (700 and up is bold).
     */
    fun setFontWeight(weight: String) {
        fontWeight = if (weight == "bold" || weight == "bolder" || (weight.toIntOrNull() ?: 0) >= 700) {
            Typeface.BOLD
        } else {
            Typeface.NORMAL
        }
        applyTypeface()
    }

    fun setFontFamily(family: String) {
        fontFamily = when (family.trim().trim('"', '\'').lowercase()) {
            "serif" -> Typeface.SERIF
            "monospace" -> Typeface.MONOSPACE
            "sans-serif", "" -> Typeface.SANS_SERIF
            else -> Typeface.create(family.trim().trim('"', '\''), Typeface.NORMAL)
        }
        applyTypeface()
    }

    private fun applyTypeface() {
        typeface = Typeface.create(fontFamily, fontStyle or fontWeight)
    }

    /**
     * The y at which android draws the text so that y is at the canvas textBaseline.
     */
    fun getTextBaselineYOf(y: Float): Float {
        val metrics = fontMetrics
        return when (textBaseline) {
            "top", "hanging" -> y - metrics.ascent
            "middle" -> y - (metrics.ascent + metrics.descent) / 2
            "bottom", "ideographic" -> y - metrics.descent
            else -> y
        }
    }

    fun toFillPaint(): Paint = outPaint(Style.FILL, fillColor, fillShader)

    fun toStrokePaint(): Paint = outPaint(Style.STROKE, strokeColor, strokeShader)

    fun toImagePaint(): Paint {
        outPaint.set(this)
        outPaint.shader = null
        outPaint.alpha = globalAlpha
        return outPaint
    }

    private fun outPaint(style: Style, color: Int, shader: Shader?): Paint {
        outPaint.set(this)
        outPaint.style = style
        outPaint.color = color
        outPaint.shader = shader
        outPaint.alpha = if (shader != null) globalAlpha else Color.alpha(color) * globalAlpha / 255
        return outPaint
    }
}
