package com.syvonix.lib.applet.webview

abstract class WebResourceError {
    // the error code.
    abstract val errorCode: Int
    // the description of the error.
    abstract val description: CharSequence
}
