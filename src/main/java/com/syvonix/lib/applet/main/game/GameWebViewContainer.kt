package com.syvonix.lib.applet.main.game

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.webview.WebView

/**
 * Holds the game's web view on the applet screen; its view id is what the page events report.
 */
class GameWebViewContainer(context: Context) : FrameLayout(context) {

    private var gameWebView: WebView? = null

    fun setGameWebView(webView: WebView) {
        gameWebView?.let { removeView(it) }
        gameWebView = webView
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    fun getGameWebView(): WebView? = gameWebView
}
