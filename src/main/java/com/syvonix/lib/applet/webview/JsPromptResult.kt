package com.syvonix.lib.applet.webview

/**
 * The answer to a JS prompt: confirm with the text typed, or cancel.
 */
class JsPromptResult(
    private val onConfirmWith: (String?) -> Unit,
    onCancel: () -> Unit
) : JsResult({ onConfirmWith(null) }, onCancel) {

    fun confirm(result: String?) = onConfirmWith(result)
}
