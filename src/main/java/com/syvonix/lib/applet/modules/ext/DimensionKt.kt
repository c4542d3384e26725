/*
 * Converts between dp, sp and pixels using the display density; the View overloads forward to
 * their context.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.view.View

fun Context.dip(dp: Int): Int {
    // The result truncates toward zero: 3 dp at density 2.75 gives 8.25, so 8.
    return (dp * resources.displayMetrics.density).toInt()
}

fun Context.dip(dp: Float): Int {
    return (dp * resources.displayMetrics.density).toInt()
}

fun Context.px2dip(px: Int): Float {
    return px / resources.displayMetrics.density
}

fun Context.px2sp(px: Int): Float {
    // scaledDensity includes the user's font scale, so sp values differ from dp when fonts are
    // enlarged.
    return px / resources.displayMetrics.scaledDensity
}

fun View.dip(dp: Int): Int {
    return context.dip(dp)
}

fun View.dip(dp: Float): Int {
    return context.dip(dp)
}

fun View.px2sp(px: Int): Float {
    return context.px2sp(px)
}

fun Context.getDensity(): Float {
    return resources.displayMetrics.density
}

fun Context.dipToPx(dp: Float): Int = dip(dp)

fun View.dipToPx(dp: Float): Int = dip(dp)
