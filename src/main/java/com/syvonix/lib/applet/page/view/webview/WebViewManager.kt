package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.appendHtmlSuffix
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.injectScriptToHtml
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebView
import com.syvonix.lib.applet.webview.WebViewFactory
import java.io.File

/**
 * The page WebViews of the applet screen: one is made ready ahead of the first page, and each
 * page's document is its page file from the unpacked applet with the framework's page frame (the
 * head of page-frame.html) and the window globals put in.
 */
class WebViewManager(private val host: Host) {

    private val spareWebViews = ArrayDeque<IWebView>()

    private var appInfo: FinAppInfo? = null

    fun load(finAppInfo: FinAppInfo) {
        appInfo = finAppInfo
        WebView.setDebugEnabled(host.finAppConfig.isDebugMode)
    }

    /**
     * Makes one page WebView ready for the next page, unless one is waiting.
     */
    fun prepareWebViews(finAppInfo: FinAppInfo) {
        appInfo = finAppInfo
        if (spareWebViews.isEmpty()) {
            spareWebViews.addLast(createWebView())
        }
    }

    fun obtainWebView(): IWebView {
        return spareWebViews.removeFirstOrNull() ?: createWebView()
    }

    private fun createWebView(): IWebView {
        return WebViewFactory.createWebView(host.activity, useTbs(), host.finAppConfig, false)
    }

    private fun useTbs(): Boolean {
        if (host.finAppConfig.isDisableTbs()) return false
        return try {
            com.tencent.smtt.sdk.QbSdk.getTbsVersion(host.activity) > 0
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * The base URL (the page file's folder) and the document of the page at pagePath; null when the
     * applet has no such page.
     */
    fun buildPageHtml(finAppInfo: FinAppInfo, pagePath: String): Pair<String, String>? {
        val activity = host.activity
        val pageFile = File(host.appConfig.getMiniAppSourcePath(activity), appendHtmlSuffix(pagePath.removePrefix("/")))
        if (!pageFile.isFile) {
            FLog.e(TAG, "page missing: ${pageFile.absolutePath}")
            return null
        }
        val frameworkDir = AppUtils.getFrameworkAppletDir(
            activity, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion.orEmpty(), finAppInfo.appId
        )
        val frameHead = frameHead(File(frameworkDir, PAGE_FRAME_HTML), frameworkDir)
        var html = pageFile.readText()
        html = if (html.contains("<head>")) html.replaceFirst("<head>", "<head>\n$frameHead") else "<head>\n$frameHead</head>\n$html"
        html = injectScriptToHtml(
            activity, html, false, null,
            host.finAppConfig.getPageCountLimit(), host.finAppConfig.isDebugMode,
            finAppInfo.startParams, host.appConfig, null, null, null
        )
        return "file://${pageFile.parentFile!!.absolutePath}/" to html
    }

    /**
     * The inside of the page frame's head, its relative src and href made to point into the
     * framework's folder.
     */
    private fun frameHead(frame: File, frameworkDir: File): String {
        if (!frame.isFile) {
            FLog.e(TAG, "page frame missing: ${frame.absolutePath}")
            return ""
        }
        val text = frame.readText()
        val head = text.substringAfter("<head>", "").substringBefore("</head>")
        return RELATIVE_LINK.replace(head) {
            "${it.groupValues[1]}=\"file://${frameworkDir.absolutePath}/${it.groupValues[2]}\""
        }
    }

    companion object {
        private const val TAG = "WebViewManager"
        private const val PAGE_FRAME_HTML = "page-frame.html"
        private val RELATIVE_LINK = Regex("(src|href)=\"(?![a-zA-Z][a-zA-Z0-9+.-]*:|/)([^\"]+)\"")
    }
}
