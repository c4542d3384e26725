/*
 * Iterates over a snapshot copy, so the callback can change the source collection while the loop
 * runs. The Safety variant catches any Throwable per element, prints it, calls onError and carries
 * on with the next element.
 */
package com.syvonix.lib.applet.modules.ext

internal inline fun <T> Collection<T>.copyForEach(onEach: (T) -> Unit) {
    val copy = ArrayList(this)
    copy.forEach {
        onEach.invoke(it)
    }
    copy.clear()
}

/**
 * Public non-inline entry point to the internal inline helper.
 */
fun <T> Collection<T>.forEachCopy(onEach: (T) -> Unit) = copyForEach(onEach)

internal inline fun <T> Collection<T>.copyForEachSafety(onEach: (T) -> Unit, onError: (T) -> Unit) {
    val copy = ArrayList(this)
    copy.forEach {
        try {
            onEach.invoke(it)
        } catch (e: Throwable) {
            e.printStackTrace()
            onError.invoke(it)
        }
    }
    copy.clear()
}
