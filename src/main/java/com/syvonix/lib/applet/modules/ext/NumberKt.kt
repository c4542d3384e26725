/*
 * Null-tolerant numeric helpers and dp/pixel conversions built on the density helpers.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context

fun Int?.isLessThan(value: Int): Boolean {
    // Null counts as less than any value.
    return this == null || this < value
}

fun Long?.atLeast(limit: Long = 0): Long {
    return if (this == null || this < limit) limit else this
}

/**
 * Compares decimal text, so 123 starts with 12; a null receiver compares as the text "null".
 */
fun <T : Number> T?.startsWith(number: T): Boolean {
    return toString().startsWith(number.toString())
}

fun Number.pixels2dp(context: Context): Float {
    return toFloat() / context.getDensity()
}

fun Number.dp2pixelsF(context: Context): Float {
    return dp2pixelsF(context, this)
}

fun dp2pixelsF(context: Context, dp: Number): Float {
    return dp.toFloat() * context.getDensity()
}

fun <T : Number> T?.orElse(number: T): T {
    return this ?: number
}

fun <T : Number> T?.orZero(): T {
    return orElse(0 as T)
}

fun Number.dp2pixels(context: Context): Int {
    // Unlike dp2pixelsF, the Int result is truncated by dip.
    return context.dip(toFloat())
}

fun Double.orDefault(otherwise: Number): Double {
    // Only NaN is replaced; infinities pass through unchanged.
    return if (isNaN()) {
        otherwise.toDouble()
    } else {
        this
    }
}
