/*
 * Renders a cover's label as a TextView. updateParams maps the label's content, wrapping,
 * ellipsis, font size, letter spacing, alignment, color and weight onto the view, then
 * applyLineSpacing sets the line height. getMaxLineHeight caps that line height so the visible
 * lines fit inside the cover's position height.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.modules.ext.getTextLineCount
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.modules.ext.orElse
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.ColorUtil

@Suppress("PropertyName")
internal class CoverViewAdapter(
    context: Context,
    iCover: Cover<CoverViewAdapter>,
    coverView: FrameLayout
) : CoverAdapter(context, iCover, coverView) {

    private val textView: TextView by lazy(TextViewFactory(context))

    override fun attachContent(contentView: FrameLayout) {
        contentView.addView(textView, -1, -1)
    }

    override fun updateParams(coverParams: CoverParams) {
        textView.includeFontPadding = false
        // The label comes from getCover(), not the argument; without a label every text setting
        // keeps its previous value.
        getCover().coverParams.label?.let { label ->
            textView.text = label.content.orEmpty()

            if (label.whiteSpace == "nowrap") {
                textView.isSingleLine = true
                textView.maxLines = 1
            } else {
                textView.isSingleLine = false
                textView.maxLines = Int.MAX_VALUE
            }

            if ("ellipsis" == label.lineBreak) {
                textView.ellipsize = TextUtils.TruncateAt.END
            } else {
                textView.ellipsize = null
            }

            // The setter takes sp, but the getter used below returns pixels.
            textView.textSize = label.fontSize.orZero().toFloat()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && textView.textSize > 0) {
                // Example: letterSpacing 2 with a 32 px text size gives 0.0625 em; the size check
                // above avoids dividing by zero when fontSize is missing.
                textView.letterSpacing = label.letterSpacing.orZero().toFloat() / textView.textSize
            }

            // A null or unknown textAlign falls back to START. The cast needs the FrameLayout
            // params that attachContent's addView supplies, so attachContent must run first.
            val gravity = label.textAlign.toGravity()
            textView.gravity = gravity
            (textView.layoutParams as FrameLayout.LayoutParams).gravity = gravity

            textView.setTextColor(ColorUtil.parseColor(label.color))

            // Only the exact string "bold" selects bold; any other value, numeric ones included,
            // uses the default typeface.
            val weight = if (label.fontWeight == "bold") {
                Typeface.DEFAULT_BOLD
            } else {
                Typeface.DEFAULT
            }
            textView.typeface = weight

            applyLineSpacing(label.lineHeight)
        }
    }

    private fun String?.toGravity(): Int {
        return when (this) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END
            "left" -> Gravity.START
            else -> Gravity.START
        }
    }

    private fun applyLineSpacing(line_height: Double?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lines are sized from the primary font only, to match the fontHeight used below.
            textView.setFallbackLineSpacing(false)
        }

        val lineSpacingExtra = textView.lineSpacingExtra
        val lineSpacingMultiplier = textView.lineSpacingMultiplier
        val fontHeight = textView.paint.getFontMetricsInt(null)

        var newlineHeight = line_height?.dp2pixels(context).orZero()
        // Without a cap, orElse returns newlineHeight itself, so the clamp below changes nothing;
        // a null line_height gives 0.
        val maxLineHeight = getMaxLineHeight().orElse(newlineHeight)

        if (newlineHeight > maxLineHeight)
            newlineHeight = maxLineHeight

        FLog.d(TAG, "newlineHeight: $newlineHeight, maxLineHeight: $maxLineHeight" +
                " spacingExtra: $lineSpacingExtra" +
                ", lineSpacingMultiplier: $lineSpacingMultiplier" +
                ", fontHeight: $fontHeight")

        // Example: 24 dp at density 2 is 48 px; with fontHeight 38 and multiplier 1, 10 px are
        // added. A non-positive result leaves the current spacing untouched.
        val spacingAdd = newlineHeight - (fontHeight * lineSpacingMultiplier)
        if (spacingAdd > 0) {
            FLog.d(TAG, "setLineSpacing add: $spacingAdd, lineSpacingMultiplier: $lineSpacingMultiplier")
            textView.setLineSpacing(spacingAdd, lineSpacingMultiplier)
        }
    }

    /**
     * expetedLeft holds the width and expetedTop the height, both in px. Example: a 100x60 dp
     * position at density 2 is 200x120 px; with no padding and 3 visible lines at width 200, it
     * returns 40. It returns null with no position, a size under 1 px, no lines, or a negative
     * result.
     */
    private fun getMaxLineHeight(): Int? {
        getCover().coverParams.position?.apply {
            val expetedLeft = this.width.orZero().dp2pixels(context)
            val expetedTop = this.height.orZero().dp2pixels(context)

            if (expetedLeft < 1 || expetedTop < 1) {
                return null
            }

            val paddingTop = textView.paddingTop
            val paddingBottom = textView.paddingBottom

            val lineCount = textView.getTextLineCount(expetedLeft)
            FLog.d(TAG, "getMaxLineHeight lineCount: $lineCount")
            if (lineCount < 1)
                return null
            val maxLineHeight = (expetedTop - paddingTop - paddingBottom) / lineCount
            if (maxLineHeight < 0)
                return null
            return maxLineHeight
        }
        return null
    }

    private class TextViewFactory(private val context: Context) : (() -> TextView) {
        override fun invoke(): TextView = TextView(context).apply {
            // Only the starting value; updateParams resets maxLines from whiteSpace.
            maxLines = 1
        }
    }

    companion object {
        private const val TAG = "CoverViewAdapter"
    }
}
