/*
 * Thread and cast helpers. contains returns false for a null value even when ts holds null, and
 * the casts are unchecked.
 */
package com.syvonix.lib.applet.modules.ext

import android.os.Looper

fun isMainThread(): Boolean {
    return Looper.getMainLooper().thread == Thread.currentThread()
}

fun <T> contains(value: T, vararg ts: T): Boolean {
    if (value == null) return false
    return ts.any { it == value }
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.justAs(): T {
    return this as T
}

fun <T> Any.cast(): T = justAs()
