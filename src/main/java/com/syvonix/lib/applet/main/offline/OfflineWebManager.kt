/*
 * Runs an offline web applet inside the applet activity, loading its files from local storage. It
 * inflates a container with a navigation bar and an orientation-aware web container. bindListeners
 * wires the capsule, back button, insets and accessibility, and places the web layout. loadContent
 * reads web.json to style the window, then reads packageExtConfig.json to build an http(s) URL
 * that the web view loads. Most views are created lazily on first access, and the more menu is
 * added only on the first showMoreMenu, so orientation updates affect it only after that.
 */
package com.syvonix.lib.applet.main.offline

import android.content.res.Configuration
import android.graphics.Bitmap
import android.support.v4.view.OnApplyWindowInsetsListener
import android.support.v4.view.ViewCompat
import android.support.v4.view.WindowInsetsCompat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.snapshot
import com.syvonix.lib.applet.modules.ext.isHideLandscapeStatusBar
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.utils.HostMessenger
import com.syvonix.lib.applet.widget.AccessibilityLayout
import com.syvonix.lib.applet.widget.OrientationListenLayout

import org.json.JSONObject

import java.io.File
import java.net.URL

/**
 * Registered as the web container's orientation listener so that orientation changes can
 * reposition the more menu.
 */
class OfflineWebManager(
    private val appHost: AppHost,
    private val apisManager: ApisManager
) : OrientationListenLayout.OnOrientationChangedListener {

    private val activity = appHost.activity
    private val appConfig = appHost.appConfig
    /**
     * The configured navigation bar title. When it is empty, the title reported by the web page is
     * shown instead.
     */
    private val title by lazy { appConfig.getNavigationBarTitleText(null) }

    /**
     * Inflated with the root layout as parent only for layout params (attachToRoot is false), so
     * the caller must add the container itself. The back button starts hidden until the web
     * history allows going back.
     */
    private val containerLazy: ViewGroup by lazy {
        (activity.layoutInflater.inflate(
            R.layout.fin_applet_offline_web, appHost.getRootLayout(), false
        ) as ViewGroup).apply {
            val navigationBar = findViewById<NavigationBar>(R.id.navigationBar)
            navigationBar.setAdaptToCapsule(true)
            navigationBar.setLeftButtonVisible(false)
        }
    }

    private val navigationBarLazy: NavigationBar by lazy {
        container.findViewById<NavigationBar>(R.id.navigationBar)
    }

    private val webLayoutLazy: FinHTMLWebLayout by lazy {
        FinHTMLWebLayout(appHost, apisManager, null, null, object : FinHTMLWebLayout.Callback {

            override fun onReceivedTitle(title: String) {
                if (this@OfflineWebManager.title.isEmpty()) {
                    navigationBar.setTitle(title)
                }
            }

            override fun onHistoryChanged() {
                refreshLeftButton()
            }
        })
    }

    internal val container: ViewGroup
        get() = containerLazy

    private val navigationBar: NavigationBar
        get() = navigationBarLazy

    internal val webLayout: FinHTMLWebLayout
        get() = webLayoutLazy

    private val capsuleViewLazy: CapsuleView by lazy {
        activity.findViewById<CapsuleView>(R.id.capsuleView)
    }

    private val capsuleView: CapsuleView
        get() = capsuleViewLazy

    /**
     * Makes sure initMoreMenu adds the menu to the container only once; applyOrientation also
     * skips all work while this is false.
     */
    private var moreMenuAdded = false

    private val moreMenuLazy: AbsMoreMenu by lazy {
        AbsMoreMenu.create(appHost)
    }

    private val moreMenu: AbsMoreMenu
        get() = moreMenuLazy

    /**
     * Ensures the success transition and the cold_start event fire at most once per instance, even
     * if loadContent runs again.
     */
    private var coldStarted = false

    private var loadedUrl: String? = null

    private var pageTitle: String? = null

    private var pageUrl: String? = null

    /**
     * Defaults to construction time unless a caller overrides it through setStartTime.
     */
    private var startTime = System.currentTimeMillis()

    /**
     * Default origin for loaded pages. loadContent replaces it with the scheme and authority of a
     * valid originUrl.
     */
    private var baseUrl = "https://finofflineweb.com"

    private fun initMoreMenu() {
        if (moreMenuAdded) return
        // The flag is set before applyOrientation at the end of this method, because that method
        // returns early while the flag is false.
        moreMenuAdded = true
        // The menu fills the container and is anchored to its bottom. applyOrientation may later
        // add a top alignment to the web container.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        container.addView(moreMenu, params)
        moreMenu.setMoreMenuListener(object : AbsMoreMenu.MoreMenuListener {
            override fun getMenuIconType(): Int {
                return 0
            }

            override fun getMenuTitle(): String {
                return ""
            }

            override fun getMenuSubtitle(): String {
                return ""
            }
        })

        applyOrientation(activity.screenOrientation())
    }

    /**
     * Fullscreen, "custom" or "customV2" keep their style but hide the bar, and "default" shows
     * it. Any other style becomes "hide" and also hides the capsule. For example, windowFullscreen
     * false with style "customV2" gives a hidden bar and a visible capsule.
     */
    private fun applyWindowStyle() {
        val hideNavigationBar = appConfig.windowFullscreen
        val navigationStyle = appConfig.windowNavigationStyle
        if (hideNavigationBar || (navigationStyle == "custom" || navigationStyle == "customV2")) {
            navigationBar.setNavigationStyle(navigationStyle)
            navigationBar.visibility = View.GONE
        } else if (navigationStyle == "default") {
            navigationBar.setNavigationStyle("default")
            navigationBar.visibility = View.VISIBLE
        } else {
            navigationBar.setNavigationStyle("hide")
            navigationBar.visibility = View.GONE
            capsuleView.visibility = View.GONE
        }
    }

    /**
     * Called from the web layout's history callback, so the back button tracks whether the page
     * can go back.
     */
    private fun refreshLeftButton() {
        if (webLayout.canGoBack()) {
            navigationBar.setLeftButtonVisible(true)
        } else {
            navigationBar.setLeftButtonVisible(false)
        }
    }

    fun getLoadedUrl(): String? = loadedUrl

    fun bindListeners() {
        capsuleView.setOnMoreButtonClickListener(View.OnClickListener {
            // A host-supplied capsule handler takes precedence. The built-in more menu is used
            // only when none is registered.
            val capsuleHandler = FinAppProcessClient.capsuleHandler
            if (capsuleHandler != null) {
                capsuleHandler.onMoreButtonClick(
                    activity,
                    appHost.appId,
                    CapsuleHandler.MoreButtonClickHandler(appHost)
                )
            } else {
                showMoreMenu()
            }
        })

        navigationBar.setOnLeftButtonClickListener {
            webLayout.goBack()
        }

        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, object : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                // The top padding equals the system top inset, or zero when the landscape status
                // bar is hidden. The insets are returned unconsumed.
                var paddingHeight = insets.systemWindowInsetTop

                // 横屏隐藏状态栏时，顶部不留状态栏高度
                val uiConfig = appHost.finAppConfig.uiConfig
                if (isHideLandscapeStatusBar(activity, uiConfig)) {
                    paddingHeight = 0
                }
                v.setPadding(
                    v.paddingLeft,
                    paddingHeight,
                    v.paddingRight,
                    v.paddingBottom
                )
                return insets
            }
        })
        // Requests an insets pass so the listener above runs for the initial layout rather than
        // waiting for the next insets change.
        ViewCompat.requestApplyInsets(navigationBar)
        (container.findViewById<OrientationListenLayout>(R.id.webContainer)).setOnOrientationChangedListener(this)

        (container.findViewById<OrientationListenLayout>(R.id.webContainer)).addView(
            webLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )

        // The accessibility overlay is added after the web layout and brought to front so it sits
        // above it. dispatchKeyEvent and handleKeyEvent do nothing unless this view exists.
        if (appHost.finAppInfo.enableAccessibility == true) {
            accessibilityView = AccessibilityLayout(activity)
            (container.findViewById<OrientationListenLayout>(R.id.webContainer)).addView(
                accessibilityView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            accessibilityView?.bringToFront()
        }
    }

    fun loadContent() {
        val sourcePath = appConfig.getMiniAppSourcePath(activity)

        // When the cache flag is set for this applet, HostMessenger.getSourceFile is called for
        // each config file before the file is checked on disk.
        val result = AppletCacheStore.isFlagSet(appHost.appId)
        if (result) {
            HostMessenger.getSourceFile(appHost, "web.json")
        }

        // 读取web.json文件
        val configFile = File("$sourcePath/web.json")
        val hasWebFile = configFile.exists()
        // web.json is optional. Without it, the config is not initialised, and applyWindowStyle
        // and applyNavigationBar are skipped; only the window flags and capsule are applied.
        if (hasWebFile) {
            val configText = configFile.readText()
            appConfig.initConfig(activity, appHost, configText)
        }

        val windowFlags = AppPage.getWindowFlags(appConfig, null)
        applyNavigationStyle(windowFlags)
        if (hasWebFile) {
            applyWindowStyle()
            applyNavigationBar(windowFlags)
        }
        setupCapsuleView(windowFlags)


        // 读取packageExtConfig.json文件
        if (result) {
            HostMessenger.getSourceFile(appHost, "packageExtConfig.json")
        }
        val packageExtConfigFile = File("$sourcePath/packageExtConfig.json")
        if (packageExtConfigFile.exists()) {
            val json = JSONObject(packageExtConfigFile.readText())

            // 将路径相关的配置和参数拼接起来，通过http的方式加载
            val miniprogramRoot = json.optString("miniprogramRoot")
            val entryFile = json.optString("entryFile")
            val queryParams = json.optString("queryParams")
            try {
                val originUrl = json.optString("originUrl", "https://finofflineweb.com")
                if (originUrl.isNotEmpty()) {
                    val url = URL(originUrl)
                    if (url.protocol == "https" || url.protocol == "http") {
                        baseUrl = "${url.protocol}://${url.authority}"
                    } else {
                        FLog.e("OfflineWebManager", "originUrl protocol is not http/https")
                    }
                }
            } catch (e: Exception) {
                FLog.e("OfflineWebManager", "originUrl format error", e)
            }

            FLog.d("OfflineWebManager", "loadContent miniprogramRoot:$miniprogramRoot entryFile:$entryFile queryParams:$queryParams originUrl:$baseUrl")
            val entryFileAbosluteFile = File("$sourcePath/$miniprogramRoot", entryFile)
            var url = "$baseUrl/finofflineweb${entryFileAbosluteFile.absolutePath}"
            if (queryParams.isNotEmpty()) {
                url += "?$queryParams"
            }
            webLayout.webView.loadUrl(url)
            loadedUrl = url

            // 是否是冷启动
            if (!coldStarted) {
                FLog.d("OfflineWebManager", "transitionToSuccessState, cold start")
                coldStarted = true
                appHost.transitionToSuccessState()
                appHost.appletController.notifyEvent("cold_start")
            }
        } else {
            // Without packageExtConfig.json nothing is loaded, loadedUrl stays null and the
            // success state is never reached.
            FLog.e("OfflineWebManager", "loadContent config file not exists")
        }
    }

    /**
     * Reapplies only the window flags and navigation style; the navigation bar colours, title and
     * capsule are left as they are.
     */
    fun refreshConfig() {
        // 配置页面模式
        val windowFlags = AppPage.getWindowFlags(appConfig, null)
        applyNavigationStyle(windowFlags)
    }

    override fun onOrientationChanged(orientation: Int) {
        applyOrientation(orientation)
    }

    /**
     * Applies the bar style from the window flags, then the configured background colour and
     * title. A later page title callback can replace the title only when the configured title is
     * empty.
     */
    private fun applyNavigationBar(windowFlags: Int) {
        AppPage.applyNavigationBarStyle(appHost.finAppConfig, navigationBar, windowFlags)
        navigationBar.setBackgroundColor(AppPage.getNavigationBarBackgroundColor(appConfig, null))
        navigationBar.setTitle(title)
    }

    fun setPageTitle(title: String?) {
        this.pageTitle = title
    }

    fun setPageUrl(url: String?) {
        this.pageUrl = url
    }

    fun getPageTitle(): String? {
        return this.pageTitle
    }

    fun getPageUrl(): String? {
        return this.pageUrl
    }

    fun getBaseUrl(): String {
        return baseUrl
    }

    fun getStartTime() = startTime

    /**
     * Delegates window-level styling to AppPage. This is separate from applyWindowStyle, which
     * only toggles the bar and capsule visibility.
     */
    private fun applyNavigationStyle(windowFlags: Int) {
        val windowNavigationStyle = appConfig.windowNavigationStyle
        val windowFullScreen = appConfig.windowFullscreen
        AppPage.applyWindowStyle(appHost, windowNavigationStyle, windowFullScreen, windowFlags)
    }

    fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    private var accessibilityView: AccessibilityLayout? = null

    /**
     * Forwards key events to the web view through the accessibility layer. It does nothing when
     * accessibility is disabled.
     */
    fun dispatchKeyEvent(event: KeyEvent) {
        accessibilityView?.sendKeyEvent(webLayout.webView, event)
    }

    /**
     * In portrait or float mode, the menu's top is aligned to the web container's top; otherwise
     * that rule is removed. Reassigning layoutParams makes the view request a new layout with the
     * changed rule.
     */
    private fun applyOrientation(orientation: Int) {
        if (!moreMenuAdded) return
        moreMenu.updateOrientation(orientation)

        val layoutParams = moreMenu.layoutParams as RelativeLayout.LayoutParams
        val floatMode = appHost.finAppConfig.isFloatMode
        if (orientation == Configuration.ORIENTATION_PORTRAIT || floatMode) {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.webContainer)
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_TOP)
        }
        moreMenu.layoutParams = layoutParams
    }

    /**
     * The close and more buttons are shown unless the config hides them. The capsule is then
     * attached to the navigation bar.
     */
    private fun setupCapsuleView(windowFlags: Int) {
        AppPage.applyCapsuleStyle(capsuleView, windowFlags)
        capsuleView.setButtonsVisible(
            !appConfig.isHideNavigationBarMoreButton(null),
            !appConfig.isHideNavigationBarCloseButton(null)
        )
        navigationBar.attachCapsuleView(capsuleView, null)
    }

    /**
     * Only the web view is destroyed here; the container and menu are not detached.
     */
    fun destroy() {
        webLayout.webView.destroy()
    }

    /**
     * Returns true only when accessibility is enabled and the overlay consumes the event.
     */
    fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        return if (appHost.finAppInfo.enableAccessibility == true) {
            accessibilityView?.interceptKeyEvent(keyEvent) ?: false
        } else {
            false
        }
    }

    /**
     * The first call adds the menu to the container; later calls only show it again.
     */
    fun showMoreMenu() {
        initMoreMenu()
        moreMenu.show()
    }

    /**
     * needOverlay is passed straight to the web view snapshot extension.
     */
    fun captureWebView(needOverlay: Boolean): Bitmap? {
        return webLayout.webView.snapshot(needOverlay)
    }
}
