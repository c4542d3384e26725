/*
 * Hides the soft keyboard when a touch that began on this layout then moves more than 10 pixels
 * vertically.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.utils.KeyboardUtils
import kotlin.math.abs

internal class KeyboardAccessoryLayout(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var startY: Float? = null

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                startY = event.y
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The check needs an ACTION_DOWN to have set startY. For example, a down at y=100
                // and a move to y=112 differ by 12, which is over 10, so the keyboard is hidden,
                // and again on each later event past the threshold.
                if (startY?.let { abs(event.y - it) > 10 } == true) {
                    // 手指移动超过 10 个像素就收键盘
                    KeyboardUtils.hideSoftInput(context)
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
