/*
 * Passes the saved temp file on to onSuccess unchanged and adds no other behavior.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import java.io.File

internal class TempFileSavedCallback(private val onSuccess: (File) -> Unit) : (File) -> Unit {
    override fun invoke(it: File) {
        onSuccess(it)
    }

}
