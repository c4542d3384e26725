/*
 * Parses a CSS-style font shorthand into its parts and turns those parts into an Android Typeface
 * and a text size in pixels. parse assigns each space-separated token to the first part whose
 * pattern matches it, and falls back to DEFAULT when a size or a family is missing. toFont then
 * combines createTypeface with getTextSizeInPx, both of which need a Context for assets and
 * display metrics.
 */
package com.syvonix.lib.applet.canvas.text

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue

import com.syvonix.lib.applet.modules.ext.isDigitsOnly
import com.syvonix.lib.applet.modules.log.FLog

internal data class FontDelegate(
    val style: String?,
    val variant: String?,
    val weight: String?,
    val stretch: String?,
    val size: String,
    val lineHeight: String?,
    val family: String
) {

    companion object FontParser {

        /**
         * Returned by parse whenever the input yields no size token or no family token.
         */
        val DEFAULT = FontDelegate(
            style = "normal",
            variant = "normal",
            weight = "normal",
            stretch = null,
            size = "10px",
            lineHeight = null,
            family = "sans-serif"
        )

        private val styleRegex = Regex("normal|italic|oblique")
        private val variantRegex = Regex("normal|small-caps")
        private val weightRegex =
            Regex("normal|bold|100|200|300|400|500|600|700|800|900")
        private val stretchRegex = Regex(
            "normal|ultra-condensed|extra-condensed|condensed|semi-condensed|" +
                    "semi-expanded|expanded|extra-expanded|ultra-expanded"
        )
        private val sizeRegex = Regex("\\d+(\\.\\d+)?(px|em|rem|%)")
        private val lineHeightRegex = Regex("\\d+(\\.\\d+)?(px|em|rem|%)|normal")
        private val anyRegex = Regex(".+")

        fun parse(font: String): FontDelegate {
            var style: String? = null
            var variant: String? = null
            var weight: String? = null
            var stretch: String? = null
            var size: String? = null
            var lineHeight: String? = null
            var family: String? = null

            // Splitting on a single space means runs of spaces give empty tokens, which match no
            // pattern and are skipped. A later token of the same kind replaces an earlier one, so
            // "Times New Roman" leaves family as "Roman". Example: "italic bold 12px serif" gives
            // style italic, weight bold, size 12px and family serif.
            font.split(" ").forEach { ft ->
                when {
                    // The checks run in order, so the token "normal" always lands in style and is
                    // never taken as variant, weight or stretch.
                    styleRegex.matches(ft) -> style = ft
                    variantRegex.matches(ft) -> variant = ft
                    weightRegex.matches(ft) -> weight = ft
                    stretchRegex.matches(ft) -> stretch = ft
                    sizeRegex.matches(ft) -> size = ft
                    lineHeightRegex.matches(ft) -> lineHeight = ft
                    // Any token that no earlier pattern claims becomes the family, with
                    // surrounding quotes removed.
                    anyRegex.matches(ft) -> family = ft.trim('"', '\'')
                }
            }

            return if (size != null && family != null) {
                FontDelegate(style, variant, weight, stretch, size!!, lineHeight, family!!)
            } else {
                DEFAULT
            }
        }
    }

    fun getTextSizeInPx(context: Context): Float {
        return try {
            // The local size shadows the property, which is why this.size is used below. The
            // number found is stripped out to leave the unit. "12px" gives 12 raw pixels, while
            // "1.5em", "2rem" or "50%" are each read as that many sp, scaled by the display
            // metrics.
            val size = Regex("\\d+(\\.\\d+)?").find(size)?.value ?: "10"
            val value = size.toFloat()
            val rSize = this.size.replace(size, "")
            val unit = when (rSize) {
                "px" -> TypedValue.COMPLEX_UNIT_PX
                else -> TypedValue.COMPLEX_UNIT_SP
            }
            TypedValue.applyDimension(
                unit,
                value,
                context.resources.displayMetrics
            )
        } catch (e: NumberFormatException) {
            // A number that fails to parse yields a size of 0 rather than an exception.
            FLog.d("FontDelegate", "getTextSize(0) size=$size")
            0f
        }
    }

    fun toFont(context: Context): CanvasBase.Font {
        return CanvasBase.Font(createTypeface(context), getTextSizeInPx(context))
    }

    fun createTypeface(context: Context): Typeface {
        return when {
            // Font files are loaded from the assets fonts folder, and style and weight are
            // ignored.
            family.endsWith(".ttf") || family.endsWith(".otf") -> {
                Typeface.createFromAsset(context.assets, "fonts/${family}")
            }
            // For a parsed font, weight can only be null, normal, bold or a digit string from
            // weightRegex. These branches therefore cover every weight, and the else is reached
            // only when style is oblique.
            style == "italic" && weight?.isDigitsOnly() == true -> {
                withWeight(weight!!.toInt(), true)
            }
            style == "italic" && weight == "bold" -> {
                Typeface.create(family, Typeface.BOLD_ITALIC)
            }
            style == "italic" && weight == "normal" -> {
                Typeface.create(family, Typeface.ITALIC)
            }
            style == "italic" && weight == null -> {
                Typeface.create(family, Typeface.ITALIC)
            }
            style == "normal" && weight?.isDigitsOnly() == true -> {
                withWeight(weight!!.toInt(), false)
            }
            style == "normal" && weight == "bold" -> {
                Typeface.create(family, Typeface.BOLD)
            }
            style == "normal" && weight == "normal" -> {
                Typeface.create(family, Typeface.NORMAL)
            }
            style == "normal" && weight == null -> {
                Typeface.create(family, Typeface.NORMAL)
            }
            style == null && weight?.isDigitsOnly() == true -> {
                withWeight(weight!!.toInt(), false)
            }
            style == null && weight == "bold" -> {
                Typeface.create(family, Typeface.BOLD)
            }
            style == null && weight == "normal" -> {
                Typeface.create(family, Typeface.NORMAL)
            }
            style == null && weight == null -> {
                Typeface.create(family, Typeface.NORMAL)
            }
            else -> Typeface.DEFAULT
        }
    }

    /**
     * [family] at a numeric CSS weight; before Android 9 a weight of 600 or more gives bold.
     */
    private fun withWeight(weight: Int, italic: Boolean): Typeface {
        val base = Typeface.create(family, Typeface.NORMAL)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(base, weight, italic)
        } else {
            Typeface.create(base, (if (weight >= 600) Typeface.BOLD else Typeface.NORMAL) or (if (italic) Typeface.ITALIC else 0))
        }
    }
}
