package com.syvonix.lib.applet.widget

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

/**
 * An overlay laid over a web view for accessibility input: it takes the key focus, and the keys it
 * holds are handed on to the web view below it. Touches pass through (it is not clickable).
 */
class AccessibilityLayout(context: Context) : FrameLayout(context) {

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestFocus()
    }

    /** True when the overlay holds the focus, so [event] is for it to pass on. */
    fun interceptKeyEvent(event: KeyEvent): Boolean = isFocused

    /** Hands [event] to [target]; true when the target handled it. */
    fun sendKeyEvent(target: View, event: KeyEvent): Boolean = target.dispatchKeyEvent(event)
}
