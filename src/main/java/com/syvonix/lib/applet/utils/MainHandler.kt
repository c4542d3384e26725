package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.modules.ext.MainHandler as SharedMainHandler

/**
 * The main-thread Handler under the names callers use: `get()`, `getHandler()` (Java too) and
 * `handler`. All of them are the one Handler of modules.ext.MainHandler.
 */
object MainHandler {

    @JvmField
    val handler: Handler = SharedMainHandler.getMainHandler()

    @JvmStatic
    fun get(): Handler = handler

    @JvmStatic
    fun getHandler(): Handler = handler

    @JvmStatic
    fun post(block: () -> Unit): Boolean = handler.post(block)
}

fun getMainHandler(): Handler = MainHandler.handler

/**
 * Runs the block at once on the main thread, or posts it there from any other thread.
 */
fun runOnMainThread(block: () -> Unit) {
    if (Looper.myLooper() === Looper.getMainLooper()) {
        block()
    } else {
        MainHandler.handler.post(block)
    }
}
