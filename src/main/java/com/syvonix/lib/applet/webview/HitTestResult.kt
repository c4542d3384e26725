package com.syvonix.lib.applet.webview

/**
 * What lies under a point of the page, as either web engine reports it: the type (the constants of
 * android.webkit.WebView.HitTestResult, which the X5 engine shares) and its extra (a URL or text).
 */
class HitTestResult(val type: Int, val extra: String?)
