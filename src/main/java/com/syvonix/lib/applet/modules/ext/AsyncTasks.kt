/*
 * Runs code either on the main thread or on the TaskExecutor pool. runOnUiThread calls f inline
 * when already on the main looper and otherwise posts it.
 */
@file:JvmName("AsyncTasks")

package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val defaultErrorHandler: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

fun Context.runOnUiThread(f: (context: Context) -> Unit) {
    if (Looper.getMainLooper() === Looper.myLooper()) {
        f(this)
    } else {
        MainHandler.getMainHandler().post { f(this) }
    }
}

/**
 * The task reaches the receiver only through a weak reference. Any throwable goes to onError, or
 * is dropped when onError is null, so the Future completes normally.
 */
fun <T> T.runAsync(onError: ((Throwable) -> Unit)? = defaultErrorHandler, task: (WeakHolder<T>) -> Unit): Future<Unit> {
    val holder = WeakHolder(WeakReference(this))
    return TaskExecutor.submit {
        try {
            task(holder)
        } catch (t: Throwable) {
            onError?.invoke(t) ?: Unit
        }
    }
}
