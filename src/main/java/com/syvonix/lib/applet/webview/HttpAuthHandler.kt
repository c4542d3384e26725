package com.syvonix.lib.applet.webview

interface HttpAuthHandler {
    fun useHttpAuthUsernamePassword(): Boolean
    // Instructs the WebView to cancel the authentication request.
    fun cancel()

    // Instructs the WebView to proceed with the authentication with the given credentials.
    fun proceed(username: String, password: String)
}
