/*
 * Prints the failure's stack trace, then passes the same throwable on to onFail.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class TempFileSaveErrorCallback(private val onFail: (Throwable) -> Unit) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
        onFail(it)
    }
}
