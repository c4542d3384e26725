package com.syvonix.lib.applet.webview

/**
 * The answer to a JS alert, confirm or beforeunload dialog, whichever engine asked.
 */
open class JsResult(private val onConfirm: () -> Unit, private val onCancel: () -> Unit) {

    fun confirm() = onConfirm()

    fun cancel() = onCancel()
}
