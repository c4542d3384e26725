/*
 * The applet screen's host; its inner callback moves image loader results onto the host
 * activity's UI thread.
 */
package com.syvonix.lib.applet.main.host

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.support.v4.app.ActivityOptionsCompat
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameManager
import com.syvonix.lib.applet.main.MenuButtonInfo
import com.syvonix.lib.applet.main.PageStack
import com.syvonix.lib.applet.main.event.FinAppletApiEvent
import com.syvonix.lib.applet.main.event.IBusyCheck
import com.syvonix.lib.applet.main.game.GameWebViewContainer
import com.syvonix.lib.applet.main.offline.OfflineWebManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.*
import com.syvonix.lib.applet.modules.ext.*
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.PageEventInfo
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.UsingType
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.service.GameService
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.ReflectUtils

class AppHost(
    override val activity: FinAppHomeActivity,
    finAppInfo: FinAppInfo,
    isSingleTask: Boolean,
    isSingleProcess: Boolean,
    extensionApiWhiteList: List<String>?,
    error: Error?
) : Host(activity, finAppInfo, isSingleTask, isSingleProcess, extensionApiWhiteList, error) {

    var isStarted: Boolean = false
        private set
    lateinit var tabBar: TabBar
    var webViewManager: OfflineWebManager? = null
        private set
    private val gameManager: GameManager by lazy { GameManager.obtain(activity) }
    val capsuleView: CapsuleView by lazy { hostView.findViewById<CapsuleView>(R.id.capsuleView) }
    private var handler: Handler? = null
    private var activityAnimations: MutableMap<String, Int>? = null
    var titleBarView: MenuButtonInfo? = null
        private set
    override val pageStack: PageStack by lazy {
        PageStack(this).also {
            contentLayout.addView(it, 0, FrameLayout.LayoutParams(-1, -1))
            it.addOnLayoutChangeListener(com.syvonix.lib.applet.page.PageChangeListener(this))
        }
    }

    companion object {
        private const val NAVIGATION_BAR_CLICK_CLOSE = 24576
        private const val TAG = "AppHost"
    }

    fun initTitleBar() {
        titleBarView = MenuButtonInfo(this)
        contentLayout.addView(titleBarView!!.getLayout(), FrameLayout.LayoutParams(-1, -1))
    }

    fun addTabBarOnInit() {
        appConfig.addOnInitializeCallback {
            tabBar = TabBar(activity, appConfig)
            tabBar.setOnItemClickListener { index, pagePath ->
                if (tabBar.indexOf(pageStack.currentPage?.pagePath.orEmpty()) != index) pageStack.navigate("switchTab", pagePath)
            }
        }
    }

    /** A tab page shows the tab bar at the bottom of its content, with its item selected. */
    fun attachTabBar(page: AppPage) {
        if (!::tabBar.isInitialized || !tabBar.selectItem(page.pagePath)) return
        (tabBar.parent as? ViewGroup)?.removeView(tabBar)
        (page.pageLayout as ViewGroup).addView(tabBar)
    }

    fun isTransitionCloseButtonHidden(): Boolean {
        val uiConfig = finAppConfig.uiConfig
        return uiConfig?.isHideTransitionCloseButton ?: false
    }

    fun reLaunchApplet() {
        val busyCheck = object : IBusyCheck {
            override fun check(finAppletApiEvent: FinAppletApiEvent): IBusyCheck.State {
                val pageStack = pageStack
                if (pageStack != null && pageStack.isBusy()) {
                    return IBusyCheck.State.WAIT_FOR_SIGNAL
                }
                return IBusyCheck.State.HANDLE_NEXT_EVENT
            }
        }
        val event = FinAppletApiEvent(
            "reLaunch",
            appConfig.rootPath,
            false,
            true,
            busyCheck
        )
        sendApiEvent(event) {
            if (!it) {
                val pageStack = pageStack
                pageStack?.isBusy()
            }
        }
    }

    fun initWebViewManager(apisManager: ApisManager) {
        val webViewManager = OfflineWebManager(this, apisManager)
        contentLayout.addView(webViewManager.container, -1, -1)
        webViewManager.bindListeners()
        this.webViewManager = webViewManager
    }

    fun initGame(gameService: GameService, apisManager: ApisManager) {
        gameManager.setUp(gameService, apisManager)
        gameManager.attachTo(contentLayout)
    }

    fun handleNewIntent(intent: Intent, isNewPage: Boolean) {
        FLog.d(TAG, "onNewIntent")
        // While the loader is reinitializing, the activity is recreated instead of handling the
        // new intent, and nothing below runs.
        if (appletController.loadController.isReInitializing()) {
            activity.recreate()
            return
        }
        if (!isNewPage) {
            try {
                val json = intent.getStringExtra("EXTRA_FIN_APP_INFO")
                // A missing or blank extra leaves the current app info in place; a parse or check
                // failure is logged and the intent is still passed on below.
                if (!json.isNullOrBlank()) {
                    val appInfo = gSon.fromJson(json, FinAppInfo::class.java)
                    val finAppInfo = appletController.checkAppInfo(appInfo)
                    this.finAppInfo = finAppInfo
                    // If the applet is not ready yet, the activity is recreated at once; otherwise
                    // the recreate waits for the loader's completion callback.
                    if (!isAppletReady()) {
                        activity.recreate()
                        return
                    }
                    appletController.loadController.onComplete {
                        activity.recreate()
                    }
                }
            } catch (e: Exception) {
                FLog.e(TAG, "onNewIntent error", e)
                e.printStackTrace()
            }
        }

        appletController.onNewIntent(intent)
        invokeAidlServerApi("getActivityTransitionAnim") {
            // Transition animations are kept only in single-task mode; in other modes
            // activityAnimations is left unchanged.
            if (!isSingleTask()) {
                return@invokeAidlServerApi null
            }
            val maps = activityTransitionAnim
            if (maps != null) {
                // The casts throw if a key is missing or does not hold an Int, so all four keys
                // must be present whenever the map is non-null.
                activityAnimations = mutableMapOf(
                    "toFrontEnterAnim" to maps["toFrontEnterAnim"] as Int,
                    "toFrontExitAnim" to maps["toFrontExitAnim"] as Int,
                    "toBackEnterAnim" to maps["toBackEnterAnim"] as Int,
                    "toBackExitAnim" to maps["toBackExitAnim"] as Int
                )
            } else {
                // Unlike start, a null map here clears any animations stored earlier.
                activityAnimations = null
            }
            null
        }
    }

    override fun restartApplet(newSessionId: String?, pagePath: String?, query: String?) {
        FLog.d(TAG, "restartApplet newSessionId:$newSessionId pagePath:$pagePath query:$query")
        val intent = activity.intent
        val finAppInfoJson = intent.getStringExtra("EXTRA_FIN_APP_INFO")
        val finAppInfo = buildRestartInfo(finAppInfoJson, pagePath, query)
        if (finAppInfo != null) {
            intent.putExtra("EXTRA_FIN_APP_INFO", gSon.toJson(finAppInfo))
        }

        if (newSessionId != null) {
            intent.putExtra("sessionId", newSessionId)
        }
        if (isSingleTask()) {
            // Clear the SINGLE_TOP flag
            val flags = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP.inv()
            intent.flags = flags
        }

        // CLEAR_TASK is added only outside single-task mode, where the applet owns its own task;
        // in single-task mode clearing the task would also remove activities that do not belong to
        // the applet.
        activity.startActivity(intent.addFlagsIf(Intent.FLAG_ACTIVITY_CLEAR_TASK) {
            !isSingleTask()
        })
        // Finishing right after startActivity, with a zero transition, makes the restart look like
        // a reload rather than a new screen sliding in.
        activity.finish()
        activity.overridePendingTransition(0, 0)
        // This reports this.finAppInfo, the host's current info, not the rebuilt copy that was put
        // into the intent.
        recordLaunchEvent(this.finAppInfo)
    }

    private fun recordLaunchEvent(appInfo: FinAppInfo) {
        try {
            if (appInfo.finStoreConfig.isOffline) {
                return
            }
            val appletInfo = FinAppClient.appletApiManager.getAppletInfo(appInfo.appId)
            // Values the launch info lacks are filled in from the stored applet info. For example,
            // sequence -1 with a stored sequence of 7 records 7, and stays -1 if there is no
            // stored info.
            eventRecorder.updateEvent(
                appInfo.appId.nullToEmpty(),
                appInfo.appVersion ?: appletInfo?.appVersion.nullToEmpty(),
                if (appInfo.sequence == -1) appletInfo?.sequence ?: -1 else appInfo.sequence,
                appInfo.isGrayVersion,
                appInfo.frameworkVersion ?: appletInfo?.frameworkVersion.nullToEmpty(),
                appInfo.groupId ?: appletInfo?.groupId.nullToEmpty(),
                appInfo.finStoreConfig.apiServer,
                System.currentTimeMillis(),
                appInfo.from
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Closes the page on top, as the page's back does. */
    fun popPage() = pageStack.popPage()

    /** Back closes the page on top; on the first page the screen's own back runs. */
    override fun onBackPressed(): Boolean = pageStack.popPage()

    /** Tells the main process that this applet no longer runs: its next start opens it anew. */
    fun notifyProcessExit() {
        invokeAidlServerApi("finishRunningApplet") {
            finishRunningApplet(appId)
            null
        }
    }

    fun cancelDelayedCheck() {
        handler?.removeMessages(NAVIGATION_BAR_CLICK_CLOSE)
    }

    fun resumeLaunch(appId: String, isNewPage: Boolean) {
        // A resume meant for another applet is ignored, so a shared callback cannot finish this
        // activity.
        if (appId != finAppInfo.appId) {
            FLog.d(TAG, "appId does not match, resumeLaunch is not executed")
            return
        }
        if (!isNewPage) {
            activity.finish()
        } else {
            scheduleFinish()
        }
    }

    fun finishWebViewManager() {
        webViewManager?.loadContent()
    }

    fun sendNavigationBarCloseClicked() {
        // The applet is closed first, then the server is notified; a RemoteException from that
        // notification is only printed.
        closeApplet()
        invokeAidlServerApi("onNavigationBarCloseButtonClicked") {
            try {
                onNavigationBarCloseButtonClicked(appId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            null
        }
    }

    fun onCapsuleCloseClicked() {
        val capsuleHandler = FinAppProcessClient.capsuleHandler
        // The custom handler is used only when it overrides onCloseButtonClick; a handler that
        // keeps the default falls back to the normal close path.
        val overridden = ReflectUtils.isMethodOverridden(capsuleHandler, "onCloseButtonClick")
        if (capsuleHandler != null && overridden) {
            capsuleHandler.onCloseButtonClick(activity, appId, CapsuleHandler.CloseButtonClickHandler(this))
        } else {
            sendNavigationBarCloseClicked()
        }
    }

    @JvmOverloads
    fun cancelUsing(id: Int, cancelImmediately: Boolean = false) {
        capsuleView.cancelUsing(id, cancelImmediately)
    }

    fun notifyUsingLocation(id: Int) {
        notifyUsing(id, UsingType.LOCATION)
    }

    fun notifyUsingRecord(id: Int) {
        notifyUsing(id, UsingType.RECORD)
    }

    override fun capturePicture(snapShotWholePage: Boolean, onGet: (Bitmap?) -> Unit) {
        when {
            finAppInfo.isOfflineWeb() -> onGet(webViewManager?.captureWebView(snapShotWholePage))
            finAppInfo.isGame() -> GameManager.obtain(activity).capturePicture(snapShotWholePage, onGet)
            else -> super.capturePicture(snapShotWholePage, onGet)
        }
    }

    private fun notifyUsing(id: Int, type: UsingType) {
        capsuleView.notifyUsing(id, type)
    }

    override fun start() {
        initTitleBar()
        addTabBarOnInit()
        super.start()
        FinAppEnv.onActivityCreate(appId, activity)
        initHandler()
        invokeAidlServerApi("getActivityTransitionAnim") {
            if (!isSingleTask()) {
                return@invokeAidlServerApi null
            }
            val maps = activityTransitionAnim
            if (maps != null) {
                activityAnimations = mutableMapOf(
                    "toFrontEnterAnim" to maps["toFrontEnterAnim"] as Int,
                    "toFrontExitAnim" to maps["toFrontExitAnim"] as Int,
                    "toBackEnterAnim" to maps["toBackEnterAnim"] as Int,
                    "toBackExitAnim" to maps["toBackExitAnim"] as Int
                )
            }
            null
        }
    }

    private fun initHandler() {
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == NAVIGATION_BAR_CLICK_CLOSE) {
                    scheduleFinish()
                }
            }
        }
    }

    fun updateTaskDescription() {
        if (isSingleTask()) {
            return
        }
        // setTaskDescription with a TaskDescription needs API 21 or newer, so on older devices
        // this step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val function: ((label: String, bitmap: Bitmap?) -> Unit) = { label, bitmap ->
                activity.setTaskDescription(ActivityManager.TaskDescription(label, bitmap))
            }

            val title = finAppInfo.appTitle.orElseGet { AppUtils.getAppName(activity).nullToEmpty() }
            // The title is set at once with no icon, then set again with the avatar if it loads; a
            // failed load keeps the title-only description.
            function(title, null)
            ImageLoader.get(activity).load(finAppInfo.appAvatar, object : BitmapCallback {
                override fun onLoadSuccess(r: Bitmap) {
                    function(title, r)
                }

                override fun onLoadFailure() {
                }
            })
        }
    }

    fun applyFloatWindowConfig() {
        val uiConfig = finAppConfig.uiConfig
        val floatWindowConfig = uiConfig.floatWindowConfig
        if (floatWindowConfig != null && floatWindowConfig.floatMode) {
            // This cast assumes the host view sits in a parent whose layout params are margin
            // params; any other type throws.
            var layoutParams = hostView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMarginStart(floatWindowConfig.x)
            layoutParams.topMargin = floatWindowConfig.y
            layoutParams.width = floatWindowConfig.width
            layoutParams.height = floatWindowConfig.height
            hostView.layoutParams = layoutParams
            hostView.postInvalidate()
            // The orientationchange event is posted so that it runs after the new size is laid
            // out, letting the page read the updated dimensions.
            hostView.post {
                val view = pageStack?.getTopPage()?.pageCore?.pageWebView
                view?.executeJavaScript("window.dispatchEvent(new Event('orientationchange'))")
            }
        }
    }

    override fun moveTaskToFront() {
        FLog.d(TAG, "moveTaskToFront")
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (activityManager != null) {
            var bundle: Bundle? = null
            val animations = activityAnimations
            // Without stored animations the bundle stays null and the system's default task
            // transition is used.
            if (animations != null) {
                bundle = ActivityOptionsCompat.makeCustomAnimation(
                    activity,
                    animations["toFrontEnterAnim"] ?: 0,
                    animations["toFrontExitAnim"] ?: 0
                ).toBundle()
            }
            activityManager.moveTaskToFront(activity.taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION, bundle)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webViewManager?.destroy()
        FinAppEnv.onActivityDestroy(appId, activity)
    }

    override fun onResume() {
        // The active page stack tag is set before super.onResume so that anything running during
        // resume sees this stack as active.
        pageStack?.let {
            PageStack.activeTag = it.tag
        }
        super.onResume()
        FinAppEnv.onActivityResume(appId, activity)
    }

    override fun getPageEventInfo(): PageEventInfo? {
        return if (finAppInfo.isOfflineWeb()) {
            var currentPath = getPagePath(toUrlPath(webViewManager?.getLoadedUrl()))
            // If no path can be taken from the current URL, the web view's raw URL is used, and
            // "/" is used when that is empty as well.
            if (currentPath.isNullOrEmpty()) {
                val url = webViewManager?.webLayout?.webView?.getUrl()
                currentPath = if (url.isNotNullOrEmpty()) url.toString() else "/"
            }
            val currentUrl = webViewManager?.getPageUrl()
            val viewId = webViewManager?.webLayout?.webView?.viewId
            PageEventInfo(currentPath, currentUrl ?: viewId.toString())
        } else if (finAppInfo.isGame()) {
            // no page path info
            val viewId = (gameManager.getGameContainer() as? GameWebViewContainer)?.getGameWebView()?.viewId
            // Game pages report an empty path; the view id becomes the string "null" when no game
            // web view is found.
            PageEventInfo("", viewId.toString())
        } else {
            super.getPageEventInfo()
        }
    }

    override fun closeApplet(isActivityTaskMove: Boolean) {
        // In single-task mode the activity is finished and the back animations are played; in
        // other modes the whole task is sent to the background and the activity is kept.
        if (isSingleTask()) {
            releaseResources()
            activity.finish()
            val animations = activityAnimations
            if (animations != null) {
                activity.overridePendingTransition(
                    animations["toBackEnterAnim"] ?: 0,
                    animations["toBackExitAnim"] ?: 0
                )
            }
        } else {
            moveToBack(isActivityTaskMove)
            releaseResources()
        }
    }

    private fun moveToBack(isActivityTaskMove: Boolean): Boolean {
        KeyboardUtils.hideSoftInput(activity)
        val isToBack = activity.moveTaskToBack(true)
        // A task move driven by the activity plays no animation; otherwise the stored back
        // animations are used when present.
        if (isActivityTaskMove) {
            activity.overridePendingTransition(0, 0)
        } else {
            val animations = activityAnimations
            if (animations != null) {
                activity.overridePendingTransition(
                    animations["toBackEnterAnim"] ?: 0,
                    animations["toBackExitAnim"] ?: 0
                )
            }
        }
        return isToBack
    }

    /**
     * In debug mode, or once the applet runs and its load has finished, launch completes;
     * otherwise it checks again 20 ms later until then (or until cancelDelayedCheck).
     */
    private fun scheduleFinish() {
        if (appletController.isDebugMode() ||
            (appletController.isRunning && appletController.loadController.isLoadFinished())) {
            completeLaunch()
        } else {
            // Check again after a short delay
            handler?.sendEmptyMessageDelayed(NAVIGATION_BAR_CLICK_CLOSE, 20)
        }
    }

    /**
     * Calling this more than once is allowed: loadController.complete runs on the first call, and
     * again after a reload.
     */
    private fun completeLaunch() {
        // The loading view is removed only when the applet is running and its load has finished;
        // otherwise it stays in place even though launch is marked as started.
        if (appletController.isRunning && appletController.loadController.isLoadFinished()) {
            activity.runOnUiThread {
                hostView.removeView(loadingView)
            }
        }
        if (!isStarted || appletController.loadController.isReInitializing()) {
            appletController.loadController.complete()
        }
        isStarted = true
    }

        /** Hands a loaded bitmap to [function] on the UI thread; load failures are ignored. */
        inner class UiThreadBitmapCallback(private val function: (path: String, bitmap: Bitmap) -> Unit, private val s: String) : BitmapCallback {
            override fun onLoadFailure() {

            }
            override fun onLoadSuccess(bitmap: Bitmap) {
                // The call to function is posted to the UI thread, never run on the caller's
                // thread, and passes s as the path.
                activity.runOnUiThread {
                    function(s, bitmap)
                }
            }
        }

    /** Listeners whose check came before the first page: told when it is launched. */
    private val pendingOrientationChecks = mutableListOf<Host.OrientationListener>()

    /**
     * Gives [listener] the orientation the top page asks for, once the screen has been laid out
     * (or once the first page is launched, if there is none yet).
     */
    fun dispatchDelayedCheck(listener: Host.OrientationListener) {
        hostView.post {
            val page = pageStack.currentPage
            if (page == null) pendingOrientationChecks.add(listener)
            else listener.onPageOrientationChanged(appConfig.getPageOrientation(page.pagePath), page)
        }
    }

    /** The applet's packages are in the service: its first page is opened, once. */
    fun launchFirstPage() {
        if (pageStack.currentPage != null) return
        val path = firstPagePath()
        pageStack.pushPage(AppPage(activity, this, path, WebApisManager(this), appletController.getService(), "appLaunch"))
        pendingOrientationChecks.toList().also { pendingOrientationChecks.clear() }.forEach { dispatchDelayedCheck(it) }
        transitionToSuccessState()
    }
}
