package com.syvonix.lib.applet.page

import android.view.MotionEvent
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

    /**
     * Whether a cover view has handed its current gesture to the page.
     */
    private var coverTouchHanded = false

    /**
     * A cover view's gesture that moved too far for a tap goes on to the page, so the page
     * scrolls: with down, event (in screen coordinates by its raw values) is passed on, after a
     * down at the same place when the hand-over starts; otherwise a handed gesture ends here.
     */
    fun dispatchCoverTouch(down: Boolean, event: MotionEvent?) {
        val view = innerView
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        if (down && event != null) {
            val moved = MotionEvent.obtain(event)
            moved.setLocation(event.rawX - location[0], event.rawY - location[1])
            if (!coverTouchHanded) {
                coverTouchHanded = true
                moved.action = MotionEvent.ACTION_DOWN
                view.dispatchTouchEvent(moved)
                moved.action = MotionEvent.ACTION_MOVE
            }
            view.dispatchTouchEvent(moved)
            moved.recycle()
        } else if (coverTouchHanded) {
            coverTouchHanded = false
            val now = android.os.SystemClock.uptimeMillis()
            val up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0)
            view.dispatchTouchEvent(up)
            up.recycle()
        }
    }
}
