/*
 * Builds one applet page as a vertical column, with the navigation bar on top and a pull-down
 * refresh layout below it that holds the frame where the page's PageCore lives, plus a cover frame
 * over both. getWindowFlags folds the page's window settings from AppConfig into bit flags. The
 * companion's style functions read those flags to set the navigation bar, the capsule and the
 * activity window. The constructor styles the navigation bar once, and onPageStateRefresh repeats
 * that. onShow restyles the window and capsule and rebinds the capsule's listeners to this page
 * each time it is shown. onPageEvent handles navigation bar and refresh events and passes any
 * other event to the tab bar.
 */
package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.service.ServiceEngineView
import org.json.JSONObject

/**
 * A page of the applet screen: the navigation bar of the page's window settings over the page,
 * which sits in a pull-down refresh layout. The page's own UI calls (navigation bar, pull-down
 * refresh, tab bar) are carried out here.
 */
@SuppressLint("ViewConstructor")
class AppPage(
    activity: FragmentActivity,
    private val appHost: AppHost,
    pagePath: String,
    webApisManager: WebApisManager,
    appService: ServiceEngineView,
    openType: String
) : HostView(activity, appHost, pagePath, webApisManager, appService) {

    /**
     * updateFullscreen also hides this bar, either while something fills the screen or when the
     * page's config hides it.
     */
    val navigationBar = NavigationBar(activity)

    /**
     * Enabled only when the page's config allows pull-down refresh; init makes it ask the web
     * content whether it can still scroll up.
     */
    val refreshLayout = FinRefreshLayout(activity)

    internal var referrer: PageReferrerInfo = PageReferrerInfo()

    /**
     * Stays null until the built-in menu is first needed; initMoreMenu then creates it once and
     * reuses it afterwards.
     */
    private var moreMenu: AbsMoreMenu? = null

    /**
     * The value last given to setFullscreen; onShow passes it to applyWindowStyle, so showing the
     * page again keeps the window's full-screen state.
     */
    private var fullscreen = false

    init {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(navigationBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val webFrame = FrameLayout(activity)
        // webLayout must be set before PageCore is added to it further down.
        webLayout = webFrame
        refreshLayout.setContentView(webFrame)
        // A height of 0 with weight 1 makes the refresh layout take all the height left under the
        // navigation bar.
        content.addView(refreshLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        pageLayout = content
        setContentView(content)
        coverLayout = FrameLayout(activity)
        // coverLayout is added after the content, so it is drawn above the page.
        addView(coverLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        navigationBar.setOnLeftButtonClickListener { appHost.onBackPressed() }
        // The listener reads pageCore when a refresh fires, so pageCore can be assigned after this
        // line.
        refreshLayout.setOnRefreshListener {
            host.sendToServiceJSBridge("onPullDownRefresh", "{}", pageCore.pageWebView.viewId)
        }
        pageCore = PageCore(activity, appHost, appService, webApisManager, this, pagePath, openType, this, null)
        webFrame.addView(pageCore, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // canScrollVertically(-1) is true while the web content is not at its top; it is read each
        // time, not once.
        refreshLayout.canScrollUp = { pageCore.pageWebView.innerView.canScrollVertically(-1) }
        // Runs last, after every view it styles exists.
        applyPageStyle()
    }

    /**
     * Every value is read again from the config, so this also replaces a title or colour that
     * onPageEvent set earlier.
     */
    private fun applyPageStyle() {
        val appConfig = appHost.appConfig
        val windowFlags = getWindowFlags(appConfig, pagePath)
        applyNavigationBarStyle(appHost.finAppConfig, navigationBar, windowFlags)
        // The bar is white when the config gives no colour or one that cannot be parsed.
        navigationBar.setBackgroundColor(getNavigationBarBackgroundColor(appConfig, pagePath))
        navigationBar.setTitle(appConfig.getNavigationBarTitleText(pagePath))
        refreshLayout.isEnabled = appConfig.isEnablePullDownRefresh(pagePath)
    }

    override fun onShow() {
        super.onShow()
        val windowFlags = getWindowFlags(appHost.appConfig, pagePath)
        // The window belongs to the activity, not to this page, so its style is applied again
        // whenever this page shows.
        applyWindowStyle(appHost, appHost.appConfig.windowNavigationStyle, fullscreen, windowFlags)
        applyCapsuleStyle(appHost.capsuleView, windowFlags)
        // Each button shows unless the page's config hides it.
        appHost.capsuleView.setButtonsVisible(
            !appHost.appConfig.isHideNavigationBarMoreButton(pagePath),
            !appHost.appConfig.isHideNavigationBarCloseButton(pagePath)
        )
        navigationBar.attachCapsuleView(appHost.capsuleView, null)
        appHost.attachTabBar(this)
        appHost.capsuleView.setOnCloseButtonClickListener(OnClickListener { appHost.onCapsuleCloseClicked() })
        // A host's CapsuleHandler takes over the more button; without one the built-in menu shows.
        appHost.capsuleView.setOnMoreButtonClickListener(OnClickListener {
            // The handler is read at click time, so a handler installed after the page was shown
            // still takes effect.
            val capsuleHandler = FinAppProcessClient.capsuleHandler
            if (capsuleHandler != null) {
                capsuleHandler.onMoreButtonClick(activity, appHost.appId, CapsuleHandler.MoreButtonClickHandler(appHost))
            } else {
                initMoreMenu()
            }
        })
    }

    /**
     * A state refresh restyles the page from its config and drops any title or colour set by
     * events.
     */
    override fun onPageStateRefresh(pageCore: PageCore) {
        applyPageStyle()
    }

    /**
     * The page's title: the navigation bar's for this page, the configured one for another.
     */
    fun titleOf(path: String): String {
        return if (path == pagePath) navigationBar.getTitle() else appHost.appConfig.getNavigationBarTitleText(path)
    }

    /**
     * Storing the value first lets onShow restore it later; updateFullscreen alone leaves it
     * unchanged.
     */
    fun setFullscreen(fullscreen: Boolean, hideStatusBar: Boolean) {
        this.fullscreen = fullscreen
        updateFullscreen(fullscreen, hideStatusBar)
    }

    /**
     * Hides the page's bars while something (a video) fills the screen, and shows them again as the
     * page's window settings say.
     */
    fun updateFullscreen(fullscreen: Boolean, hideStatusBar: Boolean) {
        val windowFlags = getWindowFlags(appHost.appConfig, pagePath)
        // The bar is hidden when either condition holds; for example, style "hide" gives
        // FLAG_HIDE_NAVIGATION_BAR (4), so the bar stays hidden even with fullscreen false.
        navigationBar.visibility = if (fullscreen || windowFlags and FLAG_HIDE_NAVIGATION_BAR != 0) GONE else VISIBLE
        appHost.capsuleView.visibility = if (fullscreen) GONE else VISIBLE
        appHost.tabBar.visibility = if (fullscreen) GONE else VISIBLE
        // The window's full-screen flag follows hideStatusBar here, not fullscreen, unless the
        // config itself sets FLAG_FULLSCREEN.
        applyWindowStyle(appHost, appHost.appConfig.windowNavigationStyle, hideStatusBar, windowFlags)
    }

    /**
     * Shows the built-in more menu, adding it to the page the first time.
     */
    fun initMoreMenu() {
        // Adding the menu after coverLayout puts it above both the page and its covers.
        val menu = moreMenu ?: AbsMoreMenu.create(appHost).also {
            moreMenu = it
            addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        // Orientation is applied on every show because the screen may have rotated since the menu
        // was created.
        menu.updateOrientation(resources.configuration.orientation)
        menu.show()
    }

    override fun onPageEvent(event: String, params: String?): Boolean {
        // Params that are null, blank or not valid JSON give an empty object, so optString returns
        // "": the title becomes empty, and the colours are left unchanged because parseColor
        // returns null.
        val json = try {
            if (params.isNullOrBlank()) JSONObject() else JSONObject(params)
        } catch (e: Exception) {
            JSONObject()
        }
        when (event) {
            "setNavigationBarTitle" -> navigationBar.setTitle(json.optString("title"))
            "setNavigationBarColor" -> {
                parseColor(json.optString("frontColor"))?.let { navigationBar.setFrontColor(it) }
                parseColor(json.optString("backgroundColor"))?.let { navigationBar.setBackgroundColor(it) }
            }
            "showNavigationBarLoading" -> navigationBar.setLoading(true)
            "hideNavigationBarLoading" -> navigationBar.setLoading(false)
            "startPullDownRefresh" -> refreshLayout.startRefresh()
            "stopPullDownRefresh" -> refreshLayout.finishRefresh()
            else -> return appHost.tabBar.handleEvent(event, json)
        }
        return true
    }

    companion object {

        /**
         * The flags are single bits and combine: full screen, hidden bar and white text give 1 or
         * 4 or 8 = 13.
         */
        const val FLAG_FULLSCREEN = 1
        const val FLAG_CUSTOM_NAVIGATION_BAR = 1 shl 1
        const val FLAG_HIDE_NAVIGATION_BAR = 1 shl 2
        const val FLAG_LIGHT_TEXT = 1 shl 3

        /**
         * Returns null for null or blank input and for any string Color.parseColor rejects.
         */
        internal fun parseColor(color: String?): Int? {
            if (color.isNullOrBlank()) return null
            return try {
                Color.parseColor(color)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        /**
         * The window settings of the page at path (the applet's window when null) as flags.
         */
        @JvmStatic
        fun getWindowFlags(appConfig: AppConfig, path: String?): Int {
            var flags = 0
            if (appConfig.windowFullscreen) flags = flags or FLAG_FULLSCREEN
            // Only these three styles set a bit; any other style leaves the bar at the default
            // style.
            when (appConfig.windowNavigationStyle) {
                "custom", "customV2" -> flags = flags or FLAG_CUSTOM_NAVIGATION_BAR
                "hide" -> flags = flags or FLAG_HIDE_NAVIGATION_BAR
            }
            // Only the exact text style "white" gives light text; any other value gives dark text.
            if (appConfig.getNavigationBarTextStyle(path) == "white") flags = flags or FLAG_LIGHT_TEXT
            return flags
        }

        @JvmStatic
        fun applyNavigationBarStyle(finAppConfig: FinAppConfig, navigationBar: NavigationBar, windowFlags: Int) {
            // White text assumes a dark bar, so the front colour is white; otherwise it is black.
            navigationBar.setFrontColor(if (windowFlags and FLAG_LIGHT_TEXT != 0) Color.WHITE else Color.BLACK)
            navigationBar.setNavigationStyle(
                when {
                    // FLAG_HIDE_NAVIGATION_BAR is checked first, so it wins if both style bits are
                    // set.
                    windowFlags and FLAG_HIDE_NAVIGATION_BAR != 0 -> "hide"
                    windowFlags and FLAG_CUSTOM_NAVIGATION_BAR != 0 -> "custom"
                    else -> "default"
                }
            )
            // In float mode the bar does not adapt to the capsule.
            navigationBar.setAdaptToCapsule(!finAppConfig.isFloatMode)
        }

        @JvmStatic
        fun getNavigationBarBackgroundColor(appConfig: AppConfig, path: String?): Int {
            return parseColor(appConfig.getNavigationBarBackgroundColor(path)) ?: Color.WHITE
        }

        /**
         * The window of the applet screen for a page: full screen or not, and status bar icons that
         * read on the navigation bar's colour.
         */
        @JvmStatic
        fun applyWindowStyle(appHost: AppHost, navigationStyle: String?, fullscreen: Boolean, windowFlags: Int) {
            val window = appHost.activity.window
            // Either the caller's argument or the config's full-screen bit is enough to hide the
            // status bar.
            if (fullscreen || windowFlags and FLAG_FULLSCREEN != 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so older devices skip
            // all of the system UI changes below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val decorView = window.decorView
                var visibility = decorView.systemUiVisibility
                // Light text means a dark bar, so the light-status-bar flag is cleared to keep the
                // status bar icons light; otherwise it is set to make them dark.
                visibility = if (windowFlags and FLAG_LIGHT_TEXT != 0) {
                    visibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                } else {
                    visibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                // This reads the style string, not windowFlags; only the two custom styles lay the
                // page out under the status bar, and every other style clears those layout flags.
                visibility = if (navigationStyle == "custom" || navigationStyle == "customV2") {
                    visibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                } else {
                    visibility and (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE).inv()
                }
                decorView.systemUiVisibility = visibility
            }
        }

        @JvmStatic
        fun applyCapsuleStyle(capsuleView: CapsuleView, windowFlags: Int) {
            // The capsule gets its light style under the same condition that gives the navigation
            // bar white text.
            capsuleView.setLightStyle(windowFlags and FLAG_LIGHT_TEXT != 0)
        }
    }
}
