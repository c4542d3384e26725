/*
 * Runs once an applet has launched. It closes the launch timing record, reports success, sends the
 * open or hot-start notice and records a launch event. It then hides the loading page unless a
 * custom loading screen still owns it. Every entry repeats these steps, so each re-entry reports
 * and records again. Finally a cached applet, if there is one, is handed to the update handler
 * when the load controller is ready; otherwise the host syncs applet info.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseApplet
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.removeHtmlSuffix
import com.syvonix.lib.applet.modules.ext.removeQuery

/**
 * 启动成功后状态机。
 */
internal class LaunchState(
    host: Host,
    private val startType: String,
    private val pagePath: String,
    private val pageId: Int?
) : BaseApplet(host) {

    /**
     * Null becomes empty. For offline web apps, a path with the fixed URL prefix is cut to start
     * at its first "src/" (prefix + "/x/src/a" gives "src/a", and a path with no "src/" gives
     * empty); other offline paths are kept as they are. All other paths lose their HTML suffix and
     * query.
     */
    private fun resolvePagePath(pagePath: String?): String {
        var path = pagePath ?: ""
        path = if (finAppInfo().isOfflineWeb) {
            if (pagePath != null && pagePath.isNotEmpty()) {
                if (pagePath.startsWith("https://offline-pages.example")) {
                    pagePath.substringAfter(pagePath.substringBefore("src/"))
                } else {
                    path
                }
            } else {
                path
            }
        } else {
            removeQuery(removeHtmlSuffix(path))
        }
        return path
    }

    private fun notifyAppletOpen() {
        // "cold_start" goes to the process-wide open callback when one is set; any other start
        // type tells the host about a hot start.
        if (startType == "cold_start") {
            FinAppProcessClient.appletOpenCallback?.onAppletOpen(activity(), finAppInfo().appId, finAppInfo())
        } else {
            host().notifyHotStart(true)
        }
    }

    private fun recordLaunchEvent() {
        // The path comes from the launch params, not from the pagePath constructor argument used
        // for the launch record.
        val path = resolvePagePath(finAppInfo().startParams?.pageURL)
        eventRecorder.insertEventFull(
            finAppInfo().appId.nullToEmpty(),
            finAppInfo().appVersion.nullToEmpty(),
            finAppInfo().sequence,
            finAppInfo().isGrayVersion,
            finAppInfo().frameworkVersion.nullToEmpty(),
            finAppInfo().groupId.nullToEmpty(),
            finAppInfo().finStoreConfig.apiServer,
            appLaunchRecord().getAppLaunchDuration(),
            "",
            System.currentTimeMillis(),
            startType,
            path,
            finAppInfo().from
        )
    }

    override fun onEnter() {
        super.onEnter()
        // 关闭 AppLaunchRecord
        appLaunchRecord().onAppLaunchEnd(startType == "cold_start", pagePath, pageId)
        // 每次重新进入都要上报成功
        loadController().reportLoadStatus("success", upload = false)
        // 仅冷启动时回调onAppletOpen
        notifyAppletOpen()
        // launchEvent每次重新进入都要记录一次
        recordLaunchEvent()
        // The loading page stays up only when a loading callback asks for custom content and the
        // host is not an already started AppHost; with no callback set, it is hidden.
        if (FinAppProcessClient.appletLoadingCallback?.shouldShowCustomContent(finAppInfo()) != true ||
            ((host() as? AppHost)?.isStarted == true)
        ) {
            hideLoadingPage()
        }
        val cacheApplet = loadController().appletCache.findCachedApplet(finAppInfo().appId, finAppInfo().appType)
        cacheApplet?.apply {
            // A ready controller gets the cached applet and loading ends; otherwise the host syncs
            // applet info with false. Nothing happens when there is no cached applet.
            if (loadController().isReady) {
                appletUpdateHandler().onAppletLoaded(this, loadController().eventCallback)
                loadController().loading = false
            } else {
                host().syncAppletInfo(false)
            }
        }
    }

}
