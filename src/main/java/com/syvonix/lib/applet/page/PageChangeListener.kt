/*
 * Watches layout changes to detect when the top page of the host's page stack changes, and records
 * page show and hide events through eventRecorder. On each layout pass it reads the current
 * PageCore from host.pageStack and compares it with the one remembered in pageCore, by path and
 * web view id. When they differ, the old page gets its closeType set, is hidden and logged with
 * how long it was shown, and its title and path become the referrer of the new page. The new page
 * is then remembered, shown and logged with its start time.
 */
package com.syvonix.lib.applet.page

import android.view.View
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.appendHtmlSuffix
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.stripPageSuffix
import com.syvonix.lib.applet.modules.log.FLog

class PageChangeListener constructor(private val host: Host) : View.OnLayoutChangeListener {
    companion object {
        const val TAG = "OnPageChangeListener"
    }

    /**
     * The page last reported as shown; it stays null until a layout pass first finds a current
     * page.
     */
    private var pageCore: PageCore? = null

    private fun isSamePage(previous: PageCore?, current: PageCore?): Boolean {
        // Pages match only when both exist and share both path and view id; two nulls count as
        // different.
        return when {
            previous == null && current == null -> false
            previous == null -> false
            current == null -> false
            else -> previous.path == current.path && previous.pageWebView.viewId == current.pageWebView.viewId
        }
    }

    private fun onPageShow(core: PageCore) {
        val pageId = core.pageWebView.viewId
        val pagePath = core.path
        FLog.d(TAG, "onPageShow pageId : $pageId & pagePath : $pagePath")
        // The page is shown before its show event is recorded.
        core.show()
        val appInfo = host.finAppInfo
        // The start timestamp is the current time, and the path goes through stripPageSuffix and
        // then appendHtmlSuffix.
        eventRecorder.insertEventDetailed(
            appId = appInfo.appId.orEmpty(),
            appVersion = appInfo.appVersion.orEmpty(),
            sequence = appInfo.sequence.orZero(),
            isGrayVersion = appInfo.isGrayVersion,
            frameworkVersion = appInfo.frameworkVersion.orEmpty(),
            preVersion = appInfo.groupId.orEmpty(),
            apiServer = host.appConfig.apiServer,
            pageId = pageId.toString(),
            pagePath = appendHtmlSuffix(stripPageSuffix(pagePath)),
            startTimestamp = System.currentTimeMillis(),
            from = appInfo.from
        )
    }

    private fun onPageHide(core: PageCore) {
        val pageId = core.pageWebView.viewId
        val pagePath = core.path
        FLog.d(TAG, "onPageHide pageId : $pageId & pagePath : $pagePath")
        core.hide()
        val appInfo = host.finAppInfo
        // For example, a page shown at 1000 ms and hidden at 4500 ms gives a duration of 3500 ms.
        val duration = System.currentTimeMillis() - core.startShowTimestamp
        eventRecorder.insertEventTimed(
            appId = appInfo.appId.orEmpty(),
            appVersion = appInfo.appVersion.orEmpty(),
            sequence = appInfo.sequence.orZero(),
            isGrayVersion = appInfo.isGrayVersion,
            frameworkVersion = appInfo.frameworkVersion.orEmpty(),
            preVersion = appInfo.groupId.orEmpty(),
            apiServer = host.appConfig.apiServer,
            pageId = pageId.toString(),
            pagePath = appendHtmlSuffix(stripPageSuffix(pagePath)),
            startTimestamp = core.startShowTimestamp,
            duration = duration,
            from = appInfo.from
        )
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // A null page stack is handled like a missing page, so the pass is skipped.
        val pageStack = host.pageStack
        val currentView = pageStack?.currentView()
        val currentPageCore = currentView?.pageCore
        if (currentPageCore == null) {
            FLog.d(TAG, "onLayoutChange pageCore is null")
            return
        }
        val pageId = currentPageCore.pageWebView.viewId
        val pagePath = currentPageCore.path
        FLog.d(TAG, "onLayoutChange pageCore pageId : $pageId & pagePath : $pagePath")
        // Layout passes happen often, and this check keeps it to one hide and show pair for each
        // real page change.
        if (isSamePage(pageCore, currentPageCore)) {
            FLog.d(TAG, "onLayoutChange isSamePage")
            return
        }
        // It stays empty when there was no previous page, so the first page shown gets a blank
        // referrer.
        var referrer: PageReferrerInfo = PageReferrerInfo()
        // 上一个页面散发页面事件
        pageCore?.apply {
            // The old page closes with the new page's open type, so if the new page opened with
            // navigateTo, the old one is marked closed by navigateTo.
            closeType = currentPageCore.openType
            // The title is empty when the old page core has no page.
            referrer.title = page?.titleOf(path).orEmpty()
            referrer.pagePath = path
            // The hide is recorded before pageCore is replaced, while this still points at the old
            // page.
            onPageHide(this)
        }
        // 当前显示页面散发页面事件
        pageCore = currentPageCore
        // The referrer is attached before the new page is shown.
        pageCore?.page?.referrer = referrer
        onPageShow(currentPageCore)
    }
}
