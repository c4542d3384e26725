/*
 * Turns every LoadStrategy entry into one of three paths: a normal load, a crypt load, or an auto
 * load that chooses crypt or direct. Each path looks up a cached applet by appId and appType. If
 * there is none, or shouldReload finds it stale, LoadController is asked to download it. Otherwise
 * loadApplet records package flags, checks the project type, optionally shows the host's custom
 * content, sets loading and starts the load. The controller, cache manager and loadController are
 * read through the host on every access, so they follow whichever controller the host holds at
 * that moment.
 */
package com.syvonix.lib.applet.main.loader

import android.app.Activity

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appinfo.AppletInfoLoader
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType

/**
 * 加载小程序入口点
 */
class AppletLoadEntry(
        private val activity: Activity,
        private val host: Host,
        private val eventCallback: AppletEventCallback
) : LoadStrategy {

    /**
     * Read once at construction, unlike the getters below, so a later replacement of
     * host.finAppInfo is not seen here; loadCryptOrDirect writes framework fields into this same
     * object.
     */
    private val appInfo: FinAppInfo = host.finAppInfo

    /**
     * A getter with no backing field, so host.appletController is evaluated again on each use.
     */
    private val controller get() = host.appletController

    private val cacheManager get() = controller.appletCache

    private val loadController get() = controller.loadController

    override fun startNormalLoad() {
        loadNormal()
    }

    /**
     * Uses crypt when the info came from the manager or the host is a component; otherwise it
     * downloads directly.
     */
    override fun startAutoLoad() {
        val shouldLoadCrypt = appInfo.isFromManager || host.isComponent
        loadCryptOrDirect(shouldLoadCrypt)
    }

    override fun startCryptLoad() {
        loadCrypt()
    }

    /**
     * A retry goes through loadCrypt like a first start, so it also clears the cache flag and
     * checks the cache again.
     */
    override fun retryCryptLoad() {
        loadCrypt()
    }

    override fun resumeNormalLoad() {
        loadNormal()
    }

    override fun restartNormalLoad() {
        loadNormal()
    }

    override fun restartCryptLoad() {
        loadCrypt()
    }
    override fun resetLoad() {
        reset()
    }

    /**
     * The checks run in order and the first match wins: force update reloads even local interface
     * applets, local interface applets otherwise never reload, and a changed API server reloads
     * any other type.
     */
    private fun shouldReload(applet: FinApplet, info: FinAppInfo): Boolean {
        if (info.isForceUpdate) {
            return true
        }
        if (info.isLocalInterfaceApplet) {
            return false
        }
        if (applet.apiUrl != info.finStoreConfig.apiServer) {
            return true
        }
        // Temporary, remote-debug and review applets are compared by sequence; for example, a
        // cached sequence of 3 against an info sequence of 4 gives true.
        var shouldReload = (info.appType == FinAppletType.TEMPORARY.value
                || info.appType == FinAppletType.REMOTE_DEBUG.value
                || info.appType == FinAppletType.REVIEW.value)
                && info.sequence != applet.sequence
        // Runs only when the sequence check failed: trial and development applets are compared by
        // codeId, so a matching sequence with a different codeId still reloads. Any other type
        // returns false here.
        if (!shouldReload) {
            shouldReload = (info.appType == FinAppletType.TRIAL.value
                    || info.appType == FinAppletType.DEVELOPMENT.value)
                    && info.codeId != applet.codeId
        }
        return shouldReload
    }

    /**
     * The flag is cleared first; only loadApplet sets it again, so a download path leaves it
     * cleared.
     */
    private fun loadCrypt() {
        AppletCacheStore.removeFlag(appInfo.appId)
        loadCryptOrDirect(true)
    }


    /**
     * Unlike loadCryptOrDirect, this path does not copy framework fields from the cached applet
     * into appInfo.
     */
    private fun loadNormal() {
        AppletCacheStore.removeFlag(appInfo.appId)
        val downloadApplet = cacheManager.findCachedApplet(appInfo.appId, appInfo.appType)
        if (downloadApplet == null || shouldReload(downloadApplet, appInfo)) {
            FLog.d(TAG, "loadNormalDownloadApplet, load without cache")
            // Passes the cached record even when it is stale, and null when there is none.
            loadController.downloadApplet(downloadApplet, eventCallback)
        } else {
            FLog.d(TAG, "loadNormalDownloadApplet, load with cache")
            loadApplet(downloadApplet, appInfo)
        }
    }

    override fun reset() {
        host.resetState()
        if (host is AppHost) {
            // Only an AppHost has a capsule view; any other Host skips this step.
            host.capsuleView.setButtonState(false, !host.isTransitionCloseButtonHidden())
        }
        // Both flags are cleared, and crypt is then cleared again through setCrypt.
        controller.setFlags(false, false)
        controller.setCrypt(false)
    }

    private fun loadCryptOrDirect(crypt: Boolean) {
        val downloadApplet = cacheManager.findCachedApplet(appInfo.appId, appInfo.appType)

        //传递可能存在新的版本信息
        downloadApplet?.apply {
            // This copy happens before the staleness check, so even a cached applet that is about
            // to be replaced updates appInfo's framework version.
            appInfo.frameworkVersion = frameworkVersion
            appInfo.frameworkInfo = frameworkInfo
        }

        if (downloadApplet == null || shouldReload(downloadApplet, appInfo)) {
            FLog.d(TAG, "loadCryptOrDirectDownloadApplet, crypt:${crypt}, load without cache")
            //尝试从服务器端下载小程序信息
            if (crypt) {
                loadController.downloadCrypt(eventCallback)
            } else {
                loadController.downloadDirect(eventCallback)
            }
        } else {
            FLog.d(TAG, "loadCryptOrDirectDownloadApplet, crypt:${crypt}, load whit cache")
            loadApplet(downloadApplet, appInfo)
        }
    }

    private fun loadApplet(applet: FinApplet, info: FinAppInfo) {
        val packages = applet.packages
        // An empty package list counts as having no packages, the same as null.
        val isComplete = packages != null && packages.isNotEmpty()
        val ftPkg = applet.ftpkgUrl.isNotNullOrEmpty()
        host.appletRuntime().packageManager.setHasPackages(isComplete)
        host.appletRuntime().packageManager.setHasFtpkg(ftPkg)

        // Stores whether an ftpkg URL exists for this appId, replacing the flag that the load
        // paths cleared.
        AppletCacheStore.setFlag(info.appId, ftPkg)

        // A true result means the project type does not fit, which ends the load with error 11013
        // before the loading flag is set.
        val checkResult =
                AppletInfoLoader.isIncorrectProjectType(host.isComponent, info._componentAllowLoadApplet, applet)
        //增加类型校验
        if (checkResult) {
            fun callback() {
                loadController.onLoadFailure(Error(11013, "",
                        activity.getString(R.string.fat_incorrect_project_type, applet.projectType)), false)
            }
            callback()
            return
        }


        // 开发者可以在启动小程序前，给出一些需要展示的自定义内容
        FinAppProcessClient.appletLoadingCallback?.also { appletCallback ->
            val appletInfo = applet.toFinAppInfo()
            if (appletCallback.shouldShowCustomContent(appletInfo)) {
                // runOnUiThread runs at once on the UI thread and otherwise posts the task, so
                // startLoad below may run before the content appears.
                activity.runOnUiThread {
                    appletCallback.showCustomContent(appletInfo, activity, FinAppProcessClient.AppletCustomContentHandler())
                }
            }
        }

        // Loading is set only on this success path, just before the load starts.
        controller.setLoading(true)
        loadController.startLoad(applet, eventCallback)
    }


    companion object {
        private const val TAG = "FinAppletLoadEntry"
    }
}
