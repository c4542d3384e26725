package com.syvonix.lib.applet.page

import android.view.View
import com.syvonix.lib.applet.webview.IWebView

/**
 * The page's WebView as the page's helpers reach it: the engine's view the page draws in
 * ([innerView]), and script runs through the JS bridge event sender.
 */
class PageWebView(val webView: IWebView) : IWebView by webView {

    val innerView: View
        @JvmName("getPageInnerView")
        get() = webView.getInnerView() ?: webView as View

}
