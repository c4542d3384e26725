/*
 * Holds one Handler bound to the main looper, created with the object and shared through
 * getMainHandler for posting work to the UI thread.
 */
package com.syvonix.lib.applet.modules.ext

import android.os.Handler
import android.os.Looper

internal object MainHandler {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun getMainHandler() = mainHandler
}
