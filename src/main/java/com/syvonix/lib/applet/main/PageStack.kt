package com.syvonix.lib.applet.main

import android.widget.FrameLayout
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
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

    /**
     * Puts [page] on top and shows it; the page below is hidden. The pages' show and hide reach
     * their PageCores through the stack's PageChangeListener, with the shown page's open type.
     */
    fun pushPage(page: AppPage) {
        currentPage?.let {
            it.onHide()
            it.visibility = GONE
        }
        pages.add(page)
        addView(page, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        page.onShow()
    }

    /** Takes the top page away and shows the one below, opened by "navigateBack"; false when no page is left below. */
    fun popPage(): Boolean {
        if (pages.size <= 1) return false
        removeTop()
        currentPage?.let {
            it.pageCore.openType = "navigateBack"
            it.visibility = VISIBLE
            it.onShow()
        }
        return true
    }

    /**
     * The top page leaves the stack; it is destroyed once the layout has told its PageCore of the
     * close (its navigation listeners still run then).
     */
    private fun removeTop() {
        val top = pages.removeAt(pages.size - 1)
        top.onHide()
        removeView(top)
        post { top.onDestroy() }
    }

    /**
     * A page route of the service: "navigateTo" opens [url] over the current page, "redirectTo" in
     * its place, "switchTab" and "reLaunch" in place of all pages; "navigateBack" closes [delta]
     * pages (false when none is below).
     */
    fun navigate(openType: String, url: String, delta: Int = 1): Boolean {
        PlayerWindowManager.keepPipMode(openType)
        when (openType) {
            "navigateBack" -> {
                if (pages.size <= 1) return false
                repeat(delta.coerceIn(1, pages.size - 1) - 1) { removeTop() }
                return popPage()
            }
            "redirectTo" -> removeTop()
            "switchTab", "reLaunch" -> while (pages.isNotEmpty()) removeTop()
        }
        val service = appHost.appletController.getService()
        pushPage(AppPage(appHost.activity, appHost, url.removePrefix("/"), WebApisManager(appHost), service, openType))
        return true
    }
}
