package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.appinfo.AppletInfoLoader
import com.syvonix.lib.applet.appinfo.PackageDownloader
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.download.LocalAppletStarter
import com.syvonix.lib.applet.main.download.RemoteAppletStarter
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.launch.download.DownloadHelper
import com.syvonix.lib.applet.main.launch.start.HotStartLaunch
import com.syvonix.lib.applet.main.loader.AppletController
import com.syvonix.lib.applet.main.loader.AppletLoadEntry
import com.syvonix.lib.applet.main.loader.LoadStrategy
import com.syvonix.lib.applet.main.state.BaseApplet
import com.syvonix.lib.applet.main.state.FailureState
import com.syvonix.lib.applet.main.state.LaunchState
import com.syvonix.lib.applet.main.state.PageErrorState
import com.syvonix.lib.applet.main.state.PreState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore

/**
 * Drives the launch state machine of one applet host: [AppletLoadEntry] decides cache or download,
 * the starters fetch info, framework and packages and hand the applet to the host, and the launch,
 * hot-start, failure and page-error states are entered here. It also owns the applet's info
 * requester and package downloader and checks a cache-started applet for a newer version.
 */
class LoadController(private val host: Host, private val controller: AppletController) {

    /** What the launch steps download with. */
    class DownloadConfig(val appletInfoRequester: AppletInfoLoader, val packageDownloader: PackageDownloader)

    val eventCallback: AppletEventCallback
        get() = controller.getEventCallback()

    val appletInfoRequester: AppletInfoLoader by lazy {
        AppletInfoLoader(host.activity.application, host.finAppConfig, host.finAppInfo.finStoreConfig)
    }

    val appletCache: PackageDownloader by lazy {
        PackageDownloader(host.activity.application, host.finAppConfig, host.finAppInfo.finStoreConfig)
    }

    val downloadConfig: DownloadConfig by lazy { DownloadConfig(appletInfoRequester, appletCache) }

    private val strategy: LoadStrategy by lazy { AppletLoadEntry(host.activity, host, eventCallback) }

    /** True while an applet is being loaded, until the states hand it on. */
    @Volatile
    var loading = false

    /** The service of the running applet is ready. */
    @Volatile
    var isReady = false
        private set

    @Volatile
    private var loadFinished = false

    @Volatile
    private var completed = false

    @Volatile
    private var reInitializing = false

    /** The next success is a hot start (set by the hot-start launch). */
    @Volatile
    private var launching = false

    @Volatile
    private var launched = false

    private val completeActions = mutableListOf<() -> Unit>()

    private var state: BaseApplet? = null

    /** The newer version found by the update check, applied by [applyUpdate]. */
    @Volatile
    private var updatedApplet: FinApplet? = null

    private fun enter(next: BaseApplet) {
        host.activity.runOnUiThread {
            state?.onExit()
            state = next
            next.onEnter()
            next.onStart()
            next.onLaunchStart()
        }
    }

    /** The first load: the start error the host was opened with, else the automatic load. */
    fun start() {
        val error = host.getLaunchError()
        if (error != null) {
            showError(error, false)
        } else {
            strategy.startAutoLoad()
        }
    }

    /** Loads the applet again from the start, the cache left as it is. */
    fun reload() {
        reInitializing = true
        synchronized(completeActions) { completed = false }
        loadFinished = false
        launched = false
        isReady = false
        strategy.reset()
        strategy.restartNormalLoad()
    }

    fun isReInitializing(): Boolean = reInitializing

    fun isLoadFinished(): Boolean = loadFinished

    /** Runs [action] once the launch has completed (at once if it has). */
    fun onComplete(action: () -> Unit) {
        synchronized(completeActions) {
            if (!completed) {
                completeActions.add(action)
                return
            }
        }
        action()
    }

    fun complete() {
        val actions = synchronized(completeActions) {
            completed = true
            reInitializing = false
            completeActions.toList().also { completeActions.clear() }
        }
        actions.forEach { it() }
    }

    /** The applet's packages are in the service: the load is done and the first page opens. */
    fun release() {
        loadFinished = true
        host.activity.runOnUiThread {
            when (host) {
                is AppHost -> host.launchFirstPage()
                is ComponentHost -> host.launchFirstPage()
            }
        }
    }

    /** Starts the cached [applet]: the host opens it and the controller runs it. */
    fun startLoad(applet: FinApplet, callback: AppletEventCallback) {
        loading = true
        callback.onEvent("load_applet_from_cache", true)
        val info = withStartInfo(applet.toFinAppInfo(), host.finAppInfo)
        host.activity.runOnUiThread {
            host.start(info)
            controller.setLoading(false)
            controller.setApplet(applet)
        }
    }

    /** The cached [applet] is missing or stale: it is fetched anew. */
    fun downloadApplet(applet: FinApplet?, callback: AppletEventCallback) {
        FLog.d(TAG, "downloadApplet cached:${applet?.id}")
        downloadDirect(callback)
    }

    /** Fetches the applet through its encrypted start info. */
    fun downloadCrypt(callback: AppletEventCallback) {
        loading = true
        controller.setCrypt(true)
        enter(RemoteAppletStarter(host, callback))
    }

    /** Fetches the applet: a local-interface applet from the info it was started with, else from the store. */
    fun downloadDirect(callback: AppletEventCallback) {
        loading = true
        controller.setCrypt(false)
        enter(
            if (host.finAppInfo.isLocalInterfaceApplet) LocalAppletStarter(host, callback)
            else RemoteAppletStarter(host, callback)
        )
    }

    fun onLoadFailure(error: Error, alert: Boolean) {
        loading = false
        showError(error, alert)
    }

    /** The failure state: a dialog when [alert], else the failure page, with code and message. */
    fun showError(error: Error, alert: Boolean) {
        enter(FailureState(host, error, alert))
    }

    /** A page failed: the page error state, returning to the state before it. */
    fun showPageError(pageCore: PageCore, error: Error) {
        enter(PageErrorState(PreState(state), pageCore, error))
    }

    /** The first page shows: the launch state, as a hot start after [setLaunching]. */
    fun transitionToSuccessState(pagePath: String = "", pageId: Int? = null) {
        val startType = if (launching) "hot_start" else "cold_start"
        launching = false
        launched = true
        enter(LaunchState(host, startType, pagePath, pageId))
    }

    /** A new start of the running applet: the hot start, reloading when a newer version is found. */
    fun hotStart() {
        enter(HotStartLaunch(host) { reload() })
    }

    fun canHotStart(): Boolean = completed && launched

    fun isPageLoaded(): Boolean = launched

    fun isPageReady(): Boolean = isReady && loadFinished

    fun setLaunching(launching: Boolean) {
        this.launching = launching
    }

    /** Sends [event] to the service, or to the pages [viewIds] when given. */
    fun sendEvent(event: String, params: String, viewIds: IntArray?) {
        if (viewIds == null) {
            controller.sendToServiceJSBridge(event, params)
        } else {
            controller.sendToPageJSBridge(event, params, viewIds)
        }
    }

    /** Records the load's result; a success also tells the main process that the applet opened. */
    fun reportLoadStatus(status: String, upload: Boolean) {
        controller.notifyEvent("load_$status", immediate = upload)
        if (status == "success") {
            val appId = host.appId
            host.invokeAidlServerApi("onAppletSuccess") { onAppletSuccess(appId) }
        }
    }

    fun onServiceStart(controller: AppletController, params: String?) {
        FLog.d(TAG, "onServiceStart $params")
        controller.notifyEvent("service_start")
    }

    fun onServiceReady(controller: AppletController, params: String?) {
        FLog.d(TAG, "onServiceReady $params")
        isReady = true
        controller.notifyEvent("service_ready")
    }

    /**
     * The applet was started from the cache as [applet]: the store is asked for a newer version,
     * which is downloaded and offered to the service (onUpdateReady), or the check's failure
     * (onUpdateFailed).
     */
    fun onAppletLoaded(applet: FinApplet, callback: AppletEventCallback) {
        if (host.finAppInfo.isLocalInterfaceApplet) {
            return
        }
        callback.onEvent("check_update_start", false)
        DownloadHelper.Loader.downloadApplet(host, downloadConfig, applet, { latest ->
            val hasUpdate = !DownloadHelper.Loader.isSameApplet(applet, latest)
            controller.sendToServiceJSBridge("onUpdateStatusChange", "{\"hasUpdate\":$hasUpdate}")
            if (hasUpdate) {
                updatedApplet = latest
                controller.sendToServiceJSBridge("onUpdateReady", "{}")
            }
        }, { error ->
            FLog.e(TAG, "update check failed: ${error.errorMsg}")
            controller.sendToServiceJSBridge("onUpdateFailed", "{}")
        })
    }

    /** Restarts on the newer version found by the update check; nothing when there is none. */
    fun applyUpdate() {
        val applet = updatedApplet ?: return
        updatedApplet = null
        // The restart opens the cached record: the offered one takes its place first.
        DomainCrtDatabase.getInstance(host.activity.application).appletCache.saveAndMarkUsed(applet)
        host.restartApplet(null, null, null)
    }

    /** [applet]'s info with the start-only values of the info [start] it was opened with. */
    private fun withStartInfo(info: FinAppInfo, start: FinAppInfo): FinAppInfo {
        info.finStoreConfig = start.finStoreConfig
        info.from = start.from
        info.startParams = start.startParams
        info.extraData = start.extraData ?: info.extraData
        info.startTime = start.startTime
        info.launchTime = start.launchTime
        info.isForceUpdate = start.isForceUpdate
        info.isFromManager = start.isFromManager
        info.cryptInfo = start.cryptInfo
        info.customAppAvatar = start.customAppAvatar
        info.customAppTitle = start.customAppTitle
        info.fromAppId = start.fromAppId
        info.debugInfo = start.debugInfo
        info._componentAllowLoadApplet = start._componentAllowLoadApplet
        if (info.requestType == null) {
            info.requestType = start.requestType
        }
        return info
    }

    companion object {
        private const val TAG = "LoadController"
    }
}
