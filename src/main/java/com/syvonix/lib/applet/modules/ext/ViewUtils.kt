/*
 * View helpers: they add up offsets to find a view's position inside an ancestor, keep one
 * cancellable delayed task per view in a view tag, measure how many lines a TextView would need at
 * a given width and clip a view to rounded corners. postDelayWithRemember and
 * cancelRememberedPostDelayed share the tag fin_applet_delay_runnable, so a new post first cancels
 * the one still pending. Line counting builds a StaticLayout, using the builder API from API 23 up
 * and the constructor below it.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Outline
import android.graphics.Point
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.TextView
import com.syvonix.lib.applet.R

fun View.getRelativeLeftTo(targetId: Int): Int {
    return if (parent is View) {
        // Adds up the left offsets until reaching the parent whose id equals targetId. If no
        // ancestor has that id, the sum goes on to the root.
        if ((parent as View).id == targetId) left else left + (parent as View).getRelativeLeftTo(targetId)
    } else left
}

fun View.getRelativePositionTo(targetId: Int): Point {
    return Point(this.getRelativeLeftTo(targetId), this.getRelativeTopTo(targetId))
}

fun View.getRelativeTopTo(targetId: Int): Int {
    return if (parent is View) {
        if ((parent as View).id == targetId) top else top + (parent as View).getRelativeTopTo(targetId)
    } else top
}

internal val View.isVisible: Boolean
    get() {
        return visibility == View.VISIBLE
    }

fun View.postDelayWithRemember(delayInMillis: Long, callback: Runnable) {
    // Only one delayed task is kept per view, so posting again cancels the earlier task that has
    // not run yet.
    cancelRememberedPostDelayed()
    val runnable = Runnable {
        // The tag is cleared before the callback runs, so the callback can post again without
        // cancelling itself.
        setTag(R.id.fin_applet_delay_runnable, null)
        callback.run()
    }
    setTag(R.id.fin_applet_delay_runnable, runnable)
    postDelayed(runnable, delayInMillis)
}

private fun TextView.buildStaticLayout(contentWidth: Int): StaticLayout {
    val builder = StaticLayout.Builder
        .obtain(text, 0, text.length, paint, contentWidth)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
        .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        .setIncludePad(includeFontPadding)
        .setBreakStrategy(breakStrategy)
        .setHyphenationFrequency(hyphenationFrequency)
        .setMaxLines(maxLines.takeIf { it != -1 } ?: Int.MAX_VALUE)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setJustificationMode(justificationMode)
    }
    // The ellipsis is applied only when the text is not editable, which is when keyListener is
    // null.
    if (ellipsize != null && keyListener == null) {
        builder.setEllipsize(ellipsize)
            .setEllipsizedWidth(contentWidth)
    }

    return builder.build()
}

fun TextView.getTextLineCount(contentWidth: Int): Int {
    // The compound padding, which includes drawable space, is taken off, so the layout is measured
    // at the width of the text alone.
    val rawTextWidth = contentWidth - compoundPaddingLeft - compoundPaddingRight

    val staticLayout = if (Build.VERSION.SDK_INT >= 23) {
        this.buildStaticLayout(rawTextWidth)
    } else {
        this.createStaticLayout(rawTextWidth)
    }

    val totalLines = staticLayout.lineCount
    val maxLines = maxLines

    // The count is capped at maxLines: 5 lines of text with maxLines 3 gives 3.
    return if (maxLines > totalLines) totalLines else maxLines
}

fun View.cancelRememberedPostDelayed() {
    val runnable = this.getTag(R.id.fin_applet_delay_runnable)
    if (runnable is Runnable) {
        removeCallbacks(runnable)
        setTag(R.id.fin_applet_delay_runnable, null)
    }

}

private fun TextView.createStaticLayout(contentWidth: Int): StaticLayout {
    return StaticLayout(
        text,
        0,
        text.length,
        paint,
        contentWidth,
        Layout.Alignment.ALIGN_NORMAL,
        lineSpacingMultiplier,
        lineSpacingExtra,
        includeFontPadding,
        ellipsize,
        contentWidth
    )
}

fun TextView.getCursorLine() : Int {
    val selectionStart: Int = selectionStart
    if (selectionStart == -1) {
        return -1
    }

    val layout: Layout? = layout
    if (layout != null) {
        val line = layout.getLineForOffset(selectionStart)
        // Lines are numbered from 1. The result is -1 when there is no selection or no layout has
        // been built yet.
        return line + 1
    }
    return -1
}

fun View.setViewRadius(radius: Float) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        this.clipToOutline = true
        this.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The view size is read each time the outline is asked for, so the rounded clip
                // follows later resizes.
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
    }
}
