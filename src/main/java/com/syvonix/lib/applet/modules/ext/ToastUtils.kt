/*
 * Extensions on Context that build a long or short toast from a string resource or from text, show
 * it at once and return it so the caller can cancel it.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.widget.Toast

/**
 * Toast的简单封装
 */

fun Context.longToast(resId: Int): Toast {
    return Toast.makeText(this, resId, Toast.LENGTH_LONG).apply { show() }
}

fun Context.toast(resId: Int): Toast {
    return Toast.makeText(this, resId, Toast.LENGTH_SHORT).apply { show() }
}

fun Context.longToast(message: CharSequence): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }
}

fun Context.toast(message: CharSequence): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
}

/**
 * Safe to call from any thread: the toast is shown on the main thread.
 */
fun Context.toastOnUiThread(message: CharSequence) {
    runOnUiThread { it.toast(message) }
}
