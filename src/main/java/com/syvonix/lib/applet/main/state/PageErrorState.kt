/*
 * Handles an error on a single page rather than on the whole applet. It hides the loading page,
 * then shows a not-found page when the error title equals one of two not-found strings, and an
 * error view otherwise. Component hosts get neither view; the error goes to their
 * componentCallback instead. Afterwards the host is told the page failed, and a cached applet is
 * handed to the update handler when the load controller is ready.
 */
package com.syvonix.lib.applet.main.state

import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.state.BaseApplet
import com.syvonix.lib.applet.main.state.PreState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty
import com.syvonix.lib.applet.page.view.webview.notFoundHtml
import com.syvonix.lib.applet.page.view.webview.showNotFoundPage
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.service.domain.DomainCheckResult

/**
 * 异常状态机
 */
internal class PageErrorState(
    preState: PreState,
    private val pageCore: PageCore,
    private val error: Error
) : BaseApplet(pageCore.host) {

    override fun onEnter() {
        super.onEnter()
        hideLoadingPage()
        // not found relative page
        if (error.title == activity().getString(R.string.fin_applet_page_not_found)
            || error.title == activity().getString(R.string.fin_applet_page_not_found_notice).defaultIfEmpty()
        ) {
            showErrorPage()
        } else {
            showErrorView()
        }
        // Runs after either branch, with the failing page's path.
        host().onPageError(pageCore.path)
        // Same cache hand-off as the other states, but nothing is done when the controller is not
        // ready.
        val cacheApplet = loadController().appletCache.findCachedApplet(finAppInfo().appId, finAppInfo().appType)
        if (cacheApplet != null && loadController().isReady) {
            appletUpdateHandler().onAppletLoaded(cacheApplet, loadController().eventCallback)
            loadController().loading = false
        }
    }

    private fun showErrorPage() {
        if (host().isComponent) {
            // Built with load = false, and the returned HTML is passed to the component callback
            // together with the error code.
            val html = pageCore.htmlWebLayout.notFoundHtml(DomainCheckResult.LEGAL, load = false)
            (host() as ComponentHost).componentCallback.onError(error.errCode, html)
        } else {
            pageCore.htmlWebLayout.visibility = View.VISIBLE
            pageCore.htmlWebLayout.showNotFoundPage(DomainCheckResult.LEGAL)
        }
        // For both host kinds, the loading indicator and toast are cleared before the page is
        // marked as shown.
        pageCore.hideLoading()
        pageCore.toastView.hide()
        pageCore.onErrorPageShown()
    }

    private fun showErrorView() {
        if (host().isComponent) {
            (host() as ComponentHost).componentCallback.onError(error.errCode, error.title.defaultIfEmpty())
            return
        }
        // Only code 12017 offers retry; every other code hides the button, so a reused error view
        // never keeps an old retry state.
        if (error.errCode == 12017) {
            pageCore.errorView.setRetryVisible(true)
        } else {
            pageCore.errorView.setRetryVisible(false)
        }
        // The code is appended to the title, so title "Bad" with code 7 gives "Bad(7)".
        pageCore.errorView.title = (error.title + "(" + error.errCode + ")").defaultIfEmpty()
        pageCore.errorView.visibility = View.VISIBLE
    }

}
