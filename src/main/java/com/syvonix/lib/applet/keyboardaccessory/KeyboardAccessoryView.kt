/*
 * A strip shown above the soft keyboard for one accessory, sized from the style in its params.
 * Keyboard callbacks show or hide it and move it with a bottom margin, and update swaps in new
 * params only when the style or hide flag changes. The margin and style code cast layoutParams to
 * FrameLayout.LayoutParams. params is lateinit and only the params constructor sets it, so the
 * view must be built that way before it is attached.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.model.KeyboardAccessoryStyle
import com.syvonix.lib.applet.modules.ext.dipToPx
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.keyboard.KeyboardCallback

internal class KeyboardAccessoryView(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), KeyboardCallback {

    constructor(context: Context, params: KeyboardAccessoryParams) : this(context) {
        this.params = params
        tag = params.id
    }

    lateinit var params: KeyboardAccessoryParams

    override fun updateBottomMargin(bottomMargin: Int) {
        // Visibility follows params.hide on every margin update. A view made gone by hide() shows
        // again at the next margin unless hide is set.
        visibility = if (params.hide) {
            GONE
        } else {
            VISIBLE
        }

        (layoutParams as LayoutParams).bottomMargin = bottomMargin
        requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyStyle(params.style)
    }

    override fun hide() {
        visibility = View.GONE
    }

    /**
     * Shows the strip, fading it in over duration ms; a strip whose params say hide stays hidden.
     */
    fun show(duration: Int) {
        if (params.hide) return
        visibility = View.VISIBLE
        alpha = 0f
        animate().alpha(1f).setDuration(duration.toLong()).start()
    }

    fun updateParams(keyboardAccessoryParams: KeyboardAccessoryParams) {
        FLog.d("KeyboardAccessory", "update\r\nkeyboardAccessoryParams : $keyboardAccessoryParams\r\nparams: $keyboardAccessoryParams")
        if (keyboardAccessoryParams == params) return
        val oldStyle = this.params.style
        val newStyle = keyboardAccessoryParams.style

        // 如果 style 没变 hide 也没变，就不需要更新
        if (newStyle == null) {
            // With a null new style only a change of hide passes. applyStyle(null) then sets the
            // height to 0.
            if (this.params.hide == keyboardAccessoryParams.hide) {
                return
            }
        } else if (newStyle == oldStyle) {
            if (this.params.hide == keyboardAccessoryParams.hide) {
                return
            }
        }

        // 先更新params
        this.params = keyboardAccessoryParams

        // 应用style
        applyStyle(newStyle)
    }

    private fun applyStyle(style: KeyboardAccessoryStyle?) {
        val layoutParams = layoutParams as LayoutParams
        layoutParams.width = LayoutParams.MATCH_PARENT
        // The style height is read as dp, capped at 200 and converted to pixels. For example, 120
        // gives 120dp, 300 gives 200dp, and a missing style or height gives 0.
        layoutParams.height = context.dipToPx(style?.height.orZero().toFloat().coerceAtMost(200f))
        requestLayout()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consumes every touch so none passes to views behind the strip.
        return true
    }

    companion object

}
