package com.syvonix.lib.applet.utils

import android.graphics.Color
import android.support.v4.graphics.ColorUtils

object ColorUtil {

    /**
     * True when the color is light enough that dark content (text, status bar icons) reads best
     * on it: relative luminance of at least 0.5.
     */
    @JvmStatic
    fun isLightColor(color: Int): Boolean {
        return ColorUtils.calculateLuminance(color) >= 0.5
    }

    /**
     * Parses a CSS-style color: "#RGB", "#RRGGBB", "#RRGGBBAA" (alpha last), "rgb(r, g, b)",
     * "rgba(r, g, b, a)" with a in 0..1, or a color name Android knows. Null or unparsable text
     * gives black.
     */
    @JvmStatic
    fun parseColor(color: String?): Int {
        val text = color?.trim()?.lowercase() ?: return Color.BLACK
        return try {
            when {
                text.startsWith("#") -> {
                    val hex = text.substring(1)
                    when (hex.length) {
                        3 -> Color.rgb(
                            (hex.substring(0, 1).repeat(2)).toInt(16),
                            (hex.substring(1, 2).repeat(2)).toInt(16),
                            (hex.substring(2, 3).repeat(2)).toInt(16)
                        )
                        6 -> Color.rgb(hex.substring(0, 2).toInt(16), hex.substring(2, 4).toInt(16), hex.substring(4, 6).toInt(16))
                        8 -> Color.argb(
                            hex.substring(6, 8).toInt(16),
                            hex.substring(0, 2).toInt(16),
                            hex.substring(2, 4).toInt(16),
                            hex.substring(4, 6).toInt(16)
                        )
                        else -> Color.BLACK
                    }
                }
                text.startsWith("rgb") -> {
                    val parts = text.substringAfter("(").substringBefore(")").split(",").map { it.trim() }
                    val alpha = if (parts.size > 3) (parts[3].toFloat() * 255).toInt().coerceIn(0, 255) else 255
                    Color.argb(alpha, parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
                }
                else -> Color.parseColor(text)
            }
        } catch (e: IllegalArgumentException) {
            Color.BLACK
        } catch (e: IndexOutOfBoundsException) {
            Color.BLACK
        }
    }
}
