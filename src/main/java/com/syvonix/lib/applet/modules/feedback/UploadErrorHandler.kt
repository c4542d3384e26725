/*
 * Reports any Throwable to callback as onSuccess with an empty string instead of as an error.
 */
package com.syvonix.lib.applet.modules.feedback

import com.syvonix.lib.applet.interfaces.FinCallback

internal class UploadErrorHandler(private val callback: FinCallback<String>) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        callback.onSuccess("")
    }
}
