package com.syvonix.lib.applet.webview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicInteger

/**
 * The applet's web view: a container around the engine's view (the system WebView in
 * WebKitWebView, the X5 view in TbsWebView), holding what both engines share: the view id the JS
 * bridge addresses, the destroyed and touch flags and the clients.
 */
abstract class WebView(context: Context) : FrameLayout(context), IWebView {

    final override val viewId: Int = nextId.incrementAndGet()

    private var destroyedFlag = false

    private var shouldBeTouched = true

    protected var webViewClientValue: WebViewClient? = null

    protected var webChromeClientValue: WebChromeClient? = null

    protected var onScrollListenerValue: IWebView.OnScrollListener? = null

    override fun isDestroyed(): Boolean = destroyedFlag

    override fun setDestroyed(destroyed: Boolean) {
        destroyedFlag = destroyed
    }

    override fun isWebViewShouldBeTouched(): Boolean = shouldBeTouched

    override fun setWebViewShouldBeTouched(webViewShouldBeTouched: Boolean) {
        shouldBeTouched = webViewShouldBeTouched
    }

    override fun getWebViewClient(): WebViewClient? = webViewClientValue

    override fun getWebChromeClient(): WebChromeClient? = webChromeClientValue

    override fun setOnScrollListener(onScrollListener: IWebView.OnScrollListener?) {
        onScrollListenerValue = onScrollListener
    }

    override fun getInnerView(): View? = getWebView()

    override fun addToInnerView(view: View?, params: ViewGroup.LayoutParams) {
        (getWebView() as? ViewGroup)?.addView(view, params)
    }

    override fun addToInnerView(view: View?, width: Int, height: Int) {
        (getWebView() as? ViewGroup)?.addView(view, width, height)
    }

    override fun getWebScrollX(): Int = getWebView()?.scrollX ?: 0

    override fun getWebScrollY(): Int = getWebView()?.scrollY ?: 0

    override fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean) {
        getWebView()?.isHorizontalScrollBarEnabled = horizontal
        getWebView()?.isVerticalScrollBarEnabled = vertical
    }

    override fun setScrollBarStyle(style: Int) {
        super.setScrollBarStyle(style)
        getWebView()?.scrollBarStyle = style
    }

    override fun getVisibleTitleHeight(): Int = 0

    override fun destroy() {
        destroyedFlag = true
        removeAllViews()
    }

    companion object {

        private val nextId = AtomicInteger(0)

        /**
         * Lets the pages of both engines be inspected from a desktop browser.
         */
        fun setDebugEnabled(enable: Boolean) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(enable)
            try {
                com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(enable)
            } catch (e: Throwable) {
                // the X5 core is not there
            }
        }
    }
}
