/*
 * Runs the hot-start path for an applet reopened from a cached state. On launch start,
 * checkForceUpdate either goes straight to launchHotStart or, when force update applies, first
 * calls prepareAndCheckApplet. That method re-downloads the cached applet and, except for offline
 * web apps, prepares the framework on a background thread, using a latch to wait for both. A
 * changed package or framework calls the new-version callback, an error shows an error screen, and
 * otherwise the capsule view is reloaded before hot start continues on the UI thread.
 */
package com.syvonix.lib.applet.main.launch.start

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.launch.download.DownloadHelper
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.rest.model.ApiError
import java.util.concurrent.CountDownLatch

/**
 * 热启动流程
 */
internal class HotStartLaunch(host: Host, hasNewVersion: () -> Unit) : LaunchBase(host) {

    /**
     * Invoked on the UI thread only when prepareAndCheckApplet reports a changed package or
     * framework; hot start is then skipped.
     */
    private val hasNewVersionCallback = hasNewVersion

    override fun onLaunchStart() {
        super.onLaunchStart()
        checkForceUpdate()
    }

    private fun launchHotStart() {
        // Offline web applets depend only on canHotStart and always return here, so they never
        // reach the page-loaded check below.
        if (appInfo.isOfflineWeb) {
            if (launchState.canHotStart()) {
                reportLaunchStats()
                lifecycleCallback.onAppHotLaunchStart()
                launchState.sendEvent("hot_start", "", null)
            }
            return
        }
        // Other applets hot start only once their page is loaded or ready; otherwise this method
        // does nothing.
        if (launchState.isPageLoaded() || launchState.isPageReady()) {
            reportLaunchStats()
            lifecycleCallback.onAppHotLaunchStart()
            // Games get a hot_start event, while other applets instead flag the page stack and the
            // launch state as hot starting.
            if (appInfo.isGame) {
                launchState.sendEvent("hot_start", "", null)
            } else {
                pageStack?.setHotStarting(true)
                launchState.setLaunching(true)
            }
        }
    }

    private fun checkForceUpdate() {
        // All three conditions must hold for the background check; any other case hot starts at
        // once.
        if (launchState.canHotStart() && appInfo.isForceUpdate && !appInfo.isLocalInterfaceApplet) {
            prepareAndCheckApplet { hasNewVersion ->
                hostActivity.runOnUiThread {
                    if (hasNewVersion) {
                        hasNewVersionCallback()
                    } else {
                        launchHotStart()
                    }
                }
            }
        } else {
            launchHotStart()
        }
    }

    /**
     * 准备打开小程序所需要的资源（包括小程序包和framework），并检查是否有小程序包配置变动
     *
     * @param callback true:  小程序配置有变动
     *                 false: 小程序配置没有变动，资源下载完成
     */
    private fun prepareAndCheckApplet(callback: (hasNewVersion: Boolean) -> Unit) {
        // With no cached applet, callback(false) runs synchronously on the caller's thread, which
        // leads straight to hot start.
        val cachedApplet = appletController.appletCache.findCachedApplet(appInfo.appId, appInfo.appType)
            ?: return callback(false)

        var isCapsuleViewAttached = false
        var isVisibleBefore = false

        val capsuleView = capsuleContainer
        // The capsule is attached only if it has no parent yet, and isCapsuleViewAttached later
        // decides whether a reload happens.
        if (capsuleView != null && capsuleView.parent == null) {
            isCapsuleViewAttached = true
            capsuleView.visibility = View.VISIBLE
            val params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            host.hostView.addView(capsuleView, 1, params)
            // Keeps the update indicator's visibility so it can be restored after the reload.
            this.capsuleView?.let {
                isVisibleBefore = it.isShowingUpdate
                it.setUpdateShowing(false, null)
            }
        }

        this@HotStartLaunch.runAsync {
            var same = false
            var emptyApiError: ApiError? = null
            // There is one count for the applet download and one for the framework; for example,
            // non-offline with both unchanged goes 2 to 1 to 0.
            val releaseCount = if (appInfo.isOfflineWeb) 1 else 2
            val latch = CountDownLatch(releaseCount)

            DownloadHelper.Loader.downloadApplet(host, downloadConfig, cachedApplet, {
                synchronized(latch) {
                    // Once the count reaches zero, later callbacks are ignored, so the first
                    // change or error decides the outcome.
                    if (latch.count == 0L) {
                        return@downloadApplet
                    }
                    // A changed applet sets same, so callback(true) runs and the hot start is
                    // skipped for the new-version path.
                    val isSame = DownloadHelper.Loader.isSameApplet(cachedApplet, it)
                    if (!isSame) {
                        same = true
                        // Drains every remaining count so await returns without waiting for the
                        // other task.
                        for (i in 1..latch.count) {
                            latch.countDown()
                        }
                    } else {
                        latch.countDown()
                    }
                }
            }, {
                synchronized(latch) {
                    if (latch.count == 0L) {
                        return@downloadApplet
                    }
                    emptyApiError = it
                    for (i in 1..latch.count) {
                        latch.countDown()
                    }
                }
            })
            if (!appInfo.isOfflineWeb) {
                FrameworkManager(hostActivity.application, appConfig, null).prepareFramework(
                        appInfo.from, cachedApplet, storeConfig, false, appInfo.extraData, {
                    synchronized(latch) {
                        if (latch.count == 0L) {
                            return@prepareFramework
                        }
                        // The framework counts as unchanged only if old info exists and both
                        // hashes match.
                        val oldFrameworkInfo = cachedApplet.frameworkInfo
                        if (oldFrameworkInfo != null &&
                                oldFrameworkInfo.downMd5 == it.downMd5 &&
                                oldFrameworkInfo.ftpkgSha256 == it.ftpkgSha256) {
                            latch.countDown()
                        } else {
                            same = true
                            for (i in 1..latch.count) {
                                latch.countDown()
                            }
                        }
                    }
                }, { errMsg, errCode ->
                    synchronized(latch) {
                        if (latch.count == 0L) {
                            return@prepareFramework
                        }
                        emptyApiError = ApiError.withError(errMsg, errCode)
                        for (i in 1..latch.count) {
                            latch.countDown()
                        }
                    }
                })
            }
            // Blocks this background thread until both tasks succeed unchanged or one reports a
            // change or error.
            latch.await()

            if (same) {
                // Runs on the background thread; checkForceUpdate posts the result to the UI
                // thread.
                callback(true)
            } else {
                hostActivity.runOnUiThread {
                    // On error, callback is never called, so neither hot start nor the new-version
                    // path runs.
                    emptyApiError?.let {
                        launchState.showError(
                                Error(
                                        it.getErrorLocalCode(hostActivity),
                                        it.getErrorTitle(hostActivity),
                                        it.getErrorMsg(hostActivity)),
                                false)
                    } ?: run {
                        // Reloads only when this method attached the capsule itself.
                        if (isCapsuleViewAttached) {
                            reloadApplet()
                            this.capsuleView?.setUpdateShowing(isVisibleBefore, null)
                        }
                        callback(false)
                    }
                }
            }
        }
    }
}
