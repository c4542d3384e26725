package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.snapshot
import com.syvonix.lib.applet.service.ServiceEngineView
import com.syvonix.lib.applet.webview.WebView
import org.json.JSONObject

/**
 * The view of one page in the page stack: its content ([pageLayout]), the layout the page's
 * [PageCore] lives in ([webLayout]) and the layout of the views drawn over the page
 * ([coverLayout]).
 */
@SuppressLint("ViewConstructor")
open class HostView(
    val activity: FragmentActivity,
    val host: Host,
    val pagePath: String,
    val webApisManager: WebApisManager,
    val appService: ServiceEngineView
) : FrameLayout(activity), PageCore.PageListener {

    lateinit var pageLayout: View
    lateinit var webLayout: ViewGroup
    lateinit var coverLayout: FrameLayout
    lateinit var pageCore: PageCore

    /**
     * Whether a swipe from the edge may close the page.
     */
    var enableGesture: Boolean = true

    fun setContentView(view: View) {
        if (view.parent == null) {
            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    open fun onShow() {
        sendPageEvent("show")
    }

    open fun onHide() {
    }

    open fun onDestroy() {
        if (this::pageCore.isInitialized) {
            pageCore.destroy()
        }
    }

    /**
     * Tells the service that this page was shown or hidden.
     */
    fun sendPageEvent(event: String) {
        if (!this::pageCore.isInitialized) return
        val viewId = pageCore.pageWebView.viewId
        host.sendToServiceJSBridge(
            "onPageEvent",
            JSONObject().put("event", event).put("webviewId", viewId).put("path", pagePath).toString(),
            viewId
        )
    }

    /**
     * The page as a bitmap: the whole web page, or what the screen shows.
     */
    fun captureBitmap(wholePage: Boolean): Bitmap? {
        if (wholePage && this::pageCore.isInitialized) {
            (pageCore.pageWebView.webView as? WebView)?.snapshot(true)?.let { return it }
        }
        if (width <= 0 || height <= 0) return null
        return try {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            bitmap
        } catch (e: OutOfMemoryError) {
            null
        }
    }
}
