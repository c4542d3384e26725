package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /**
     * Hides the soft keyboard of the activity behind the context (a view's context may wrap it).
     * Does nothing when the context belongs to no activity.
     */
    fun hideSoftInput(context: Context) {
        var current: Context? = context
        while (current !is Activity && current is ContextWrapper) {
            current = current.baseContext
        }
        val activity = current as? Activity ?: return
        val view = activity.currentFocus ?: activity.window.decorView
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
