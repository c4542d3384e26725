package com.syvonix.lib.applet.main

import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.page.AppPage

/**
 * The pages of the applet screen, the last one on top and shown; the others stay below, hidden.
 */
class PageStack(private val appHost: AppHost) : FrameLayout(appHost.activity) {

    companion object {
        /** The [tag] of the stack of the screen last resumed. */
        @JvmStatic
        var activeTag: String? = null

        /** The orientation the pages asked for ("auto", "portrait", "landscape"). */
        @JvmStatic
        var orientationMode: String = "auto"
    }

    private val pages = mutableListOf<AppPage>()

    /** Names this stack among the stacks of the applet's screens. */
    val tag: String = "${appHost.appId}@${System.identityHashCode(this)}"

    /** While a hot start shows the applet again, navigation waits. */
    private var hotStarting = false

    val currentPage: AppPage?
        get() = pages.lastOrNull()

    fun currentView(): AppPage? = currentPage

    fun getTopPage(): AppPage? = currentPage

    fun isBusy(): Boolean = hotStarting

    fun setHotStarting(hotStarting: Boolean) {
        this.hotStarting = hotStarting
    }

    /** The page whose page WebView has [pageId]. */
    fun findPageView(pageId: Int): AppPage? = pages.firstOrNull { it.pageCore.pageWebView.viewId == pageId }

    /** Puts [page] on top and shows it; the page below is hidden. */
    fun pushPage(page: AppPage) {
        currentPage?.let {
            it.pageCore.hide()
            it.onHide()
            it.visibility = GONE
        }
        pages.add(page)
        addView(page, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        page.pageCore.show()
        page.onShow()
    }

    /** Takes the top page away and shows the one below; false when no page is left below. */
    fun popPage(): Boolean {
        if (pages.size <= 1) return false
        val top = pages.removeAt(pages.size - 1)
        top.pageCore.hide()
        top.onHide()
        removeView(top)
        top.onDestroy()
        currentPage?.let {
            it.visibility = VISIBLE
            it.pageCore.show()
            it.onShow()
        }
        return true
    }
}
