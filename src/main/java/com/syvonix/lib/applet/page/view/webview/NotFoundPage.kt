package com.syvonix.lib.applet.page.view.webview

import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.service.domain.DomainCheckResult

/**
 * The page shown for a page that is not there (or a domain the applet may not open); with load it
 * is loaded into the layout as well.
 */
fun FinHTMLWebLayout.notFoundHtml(result: DomainCheckResult, load: Boolean): String {
    val message = if (result == DomainCheckResult.LEGAL) {
        context.getString(R.string.fin_applet_page_not_found_notice).replaceAppletText()
    } else {
        context.getString(R.string.fin_applet_domain_not_allowed)
    }
    val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>" +
        "<body style=\"text-align:center;padding-top:40%;color:#888888;font-family:sans-serif\">" +
        "<p>${TextUtils.htmlEncode(message)}</p></body></html>"
    if (load) {
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }
    return html
}

fun FinHTMLWebLayout.showNotFoundPage(result: DomainCheckResult) {
    notFoundHtml(result, true)
}
