/*
 * Robolectric tests that launch an applet screen and drive it through the JS bridges of its page
 * and service WebViews, then check the scripts those WebViews were given, the page stack, the
 * navigation and tab bars, the more menu, pull-down refresh, recorded report events and image
 * loading. Every test runs inside onScreen, which builds an AppletScreen, lets it settle, wraps it
 * in Screen and closes it afterwards. Screen fixes the host and the first page when it is built,
 * and pageCall goes through the page's registered bridge object. Bridge answers are read back from
 * lastEvaluatedJavascript on the page or service WebView. Tests that replace shared static state
 * restore or clear it themselves.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuCallbackStore
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuType
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.testing.ScriptLogWebView
import org.robolectric.annotation.Config
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.common.mainEventRecorder
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.testing.AppletScreen
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI

/** The applet's pages as the page scripts and the service see them, on the screen's first page. */
@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {

    /**
     * Wraps one launched AppletScreen; host and page are read once here, so page stays the first
     * page even after navigation, and tests that need the top page read pageStack.currentPage
     * again.
     */
    private class Screen(val screen: AppletScreen) {
        val host = screen.activity.appHost!!
        val page = host.pageStack.currentPage!!
        /**
         * Callback id for pageCall, incremented before use, so the first call sends 101 and every
         * call gets a fresh id.
         */
        private var id = 100

        /**
         * The cast to WebView is needed because shadowOf only gives Robolectric's WebView shadow
         * for a real WebView.
         */
        fun webView(page: AppPage) = page.pageCore.pageWebView.innerView as WebView

        /** A call of the page's script through its "JSBridge": the sync answer, else the callback script. */
        fun pageCall(event: String, params: JSONObject = JSONObject()): String? {
            // Takes the same bridge object the page script would reach, looked up by the engine's
            // interface name, so the call takes the page path rather than the service path.
            val bridge = shadowOf(webView(page)).getJavascriptInterface(WebViewEngine.JS_INTERFACE_NAME) as JsBridgeInterface
            // A non-empty return is a synchronous answer and ends the call; null or empty means
            // the answer arrives later as evaluated script.
            bridge.invokeHandler(event, params.toString(), ++id)?.takeIf { it.isNotEmpty() }?.let { return it }
            // A single idle is given for the async answer; if it takes longer, the value returned
            // below is whatever script the page saw last.
            screen.idle()
            return shadowOf(webView(page)).lastEvaluatedJavascript
        }

        /**
         * A getter, so each read returns the service WebView's latest script rather than a
         * snapshot.
         */
        val serviceScript: String? get() = shadowOf(screen.serviceWebView).lastEvaluatedJavascript

        /**
         * Builds a page that shares the first page's activity, host, web APIs manager and service,
         * opened as "navigateTo"; it is not shown until a test pushes it.
         */
        fun newPage(path: String) =
            AppPage(host.activity, host, path, page.webApisManager, host.appletController.getService(), "navigateTo")
    }

    /**
     * The default appId opens the sample applet whose first page is pages/index.
     */
    private fun onScreen(appId: String = "YOUR_APPLET_ID", block: Screen.() -> Unit) {
        val screen = AppletScreen(appId)
        try {
            // Three idles let the launch finish loading before the test body looks at the page.
            screen.idle(3)
            Screen(screen).block()
        } finally {
            // runCatching keeps a failing close from hiding the test's own assertion error.
            runCatching { screen.close() }
        }
    }

    /**
     * Depth-first, pre-order list of a view and all its descendants; tests search it for TextViews
     * by their text.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    // 1
    @Test
    fun firstPageLoadsFromThePackageWithTheFrameworkFiles() = onScreen {
        // The first page is expected to be loaded with loadDataWithBaseURL, not loadUrl, so this
        // shadow record holds both the HTML and its base URL.
        val load = shadowOf(webView(page)).lastLoadDataWithBaseURL!!
        assertTrue(load.baseUrl, load.baseUrl.endsWith("/YOUR_APPLET_ID/pages/index/"))
        assertTrue(load.data, load.data.contains("<h1>Sample applet</h1>"))
        // Takes the first script tag whose file: URL ends in framework.js; File(URI) needs an
        // absolute file URI, and isFile then proves the framework file exists on disk.
        val framework = Regex("<script src=\"(file:[^\"]*framework\\.js)\"").find(load.data)!!.groupValues[1]
        assertTrue(framework, File(URI(framework)).isFile)
        // Following parents until one is not a View ends at the root; it must be the window's
        // decor view, so the WebView is attached to the activity.
        assertEquals(host.activity.window.decorView, generateSequence<View>(webView(page)) { it.parent as? View }.last())
    }

    @Test
    @Config(shadows = [ScriptLogWebView::class])
    fun appletWithoutSubpackagesOpensWithItsRootServiceScriptOnce() {
        // scripts is a static log shared across tests, so it is cleared before launch to count
        // only this run's evaluations.
        ScriptLogWebView.scripts.clear()
        onScreen("YOUR_TAB_APPLET") {
            assertTrue(shadowOf(webView(page)).lastLoadDataWithBaseURL!!.data.contains("<h1>Home</h1>"))
            // Exactly one: a second evaluation of the root service script would make the count
            // two.
            assertEquals(1, ScriptLogWebView.scripts.count { it.contains("tab applet launched") })
        }
    }

    @Test
    fun serviceEventsReachThePageNamedOrTheCurrentOne() = onScreen {
        val service = shadowOf(screen.serviceWebView).getJavascriptInterface(WebViewEngine.JS_INTERFACE_NAME) as JsBridgeInterface
        assertTrue(screen.call("navigateTo", JSONObject().put("url", "/packageA/pages/detail/detail"))!!.contains("navigateTo:ok"))
        screen.idle()
        val detail = host.pageStack.currentPage!!
        // A JSON array holding the first page's core id aims the event at that page although
        // detail is on top; the empty array given to webPublishHandler leaves it to the current
        // page, detail.
        service.publishHandler("custom_event_a", "{\"n\":1}", "[${page.pageCore.pageCoreId}]")
        service.webPublishHandler("custom_event_b", "{\"n\":2}", "[]")
        screen.idle()
        // Each page receives the event through FinChatJSBridge.subscribeHandler with the name, the
        // raw payload and its own page core id.
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_a',{\"n\":1},${page.pageCore.pageCoreId})", shadowOf(webView(page)).lastEvaluatedJavascript)
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_b',{\"n\":2},${detail.pageCore.pageCoreId})", shadowOf(webView(detail)).lastEvaluatedJavascript)
    }

    /** Records the open and close types a page's navigation listeners are told (and if its WebView was gone by then). */
    private class Navigations(private val core: PageCore) : PageNavigationListener {
        /**
         * Entries in call order, e.g. "close navigateTo" then "navigateTo".
         */
        val seen = mutableListOf<String>()
        /**
         * Registers in the constructor, so a Navigations must be made before the navigation it is
         * meant to see.
         */
        init { core.addPageNavigationListener(this) }
        override fun onOpen(openType: String) { seen.add("open $openType") }
        override fun onClose(closeType: String) {
            // Adds " destroyed" when the page's WebView was already destroyed at close time.
            seen.add("close $closeType" + if (core.pageWebView.isDestroyed()) " destroyed" else "")
            // Keeps the interface's default onClose behaviour after recording.
            super.onClose(closeType)
        }
        override fun onNavigateTo() { seen.add("navigateTo") }
        override fun onNavigateBack() { seen.add("navigateBack") }
    }

    @Test
    fun navigateToAndBackMoveTheStackAndTellEachPageOnce() = onScreen {
        // Registered before navigateTo so the first page's close is seen.
        val first = Navigations(page.pageCore)
        assertTrue(screen.call("navigateTo", JSONObject().put("url", "/packageA/pages/detail/detail?id=1"))!!.contains("navigateTo:ok"))
        screen.idle()
        val detail = host.pageStack.currentPage!!
        assertEquals("packageA/pages/detail/detail?id=1", detail.pagePath)
        // The page covered by navigateTo is told its close before onNavigateTo, and each only
        // once.
        assertEquals(listOf("close navigateTo", "navigateTo"), first.seen)
        val second = Navigations(detail.pageCore)
        // The back text in detail's own navigation bar pops detail, like the native back action.
        views(detail.navigationBar).filterIsInstance<TextView>().first { it.text == "\u2039" }.performClick()
        screen.idle()
        assertEquals(page, host.pageStack.currentPage)
        assertEquals(listOf("close navigateBack", "navigateBack"), second.seen)
        // The uncovered first page gets an open with type navigateBack.
        assertEquals("open navigateBack", first.seen.last())
        // With one page left navigateBack fails, and redirectTo with no url fails as an invalid
        // url.
        assertTrue(screen.call("navigateBack")!!.contains("navigateBack:fail"))
        assertTrue(screen.call("redirectTo")!!.contains("redirectTo:fail invalid url"))
        // Back on the last page finishes the activity rather than leaving an empty stack.
        host.activity.onBackPressed()
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun tabBarSwitchesTabsAndRoutesReplacePages() = onScreen("YOUR_TAB_APPLET") {
        // The tab bar lives inside the current page's layout, so it must be moved on each tab
        // switch.
        assertEquals(page.pageLayout, host.tabBar.parent)
        val mine = views(host.tabBar).first { it is TextView && it.text == "Mine" } as TextView
        (mine.parent.parent as View).performClick()
        screen.idle()
        // The selected tab's label turns black.
        assertEquals(android.graphics.Color.BLACK, mine.currentTextColor)
        // A lambda so each call reads the stack as it is at that moment.
        val paths = { (0 until host.pageStack.childCount).map { (host.pageStack.getChildAt(it) as AppPage).pagePath } }
        // Switching tabs leaves only the chosen tab page on the stack.
        assertEquals(listOf("pages/mine/mine"), paths())
        assertEquals(host.pageStack.currentPage!!.pageLayout, host.tabBar.parent)
        // These route calls are asserted without idling, so their stack changes are expected at
        // once: navigateTo gives [mine, detail], then redirectTo swaps detail for home.
        screen.call("navigateTo", JSONObject().put("url", "/pages/detail/detail"))
        screen.call("redirectTo", JSONObject().put("url", "/pages/home/home"))
        assertEquals(listOf("pages/mine/mine", "pages/home/home"), paths())
        // reLaunch clears the stack down to the single page named.
        screen.call("reLaunch", JSONObject().put("url", "/pages/detail/detail"))
        assertEquals(listOf("pages/detail/detail"), paths())
    }

    // 2
    @Test
    fun syncAsyncAndUnknownCallsGetTheirAnswers() = onScreen {
        val sync = screen.call("getSystemInfoSync")!!
        // The sync answer may be the raw result JSON or a wrapped "ok" message; either passes.
        assertTrue(sync, JSONObject(sync).has("windowWidth") || sync.contains("getSystemInfoSync:ok"))
        val async = screen.call("getNetworkType")!!
        // An async call is answered by a ServiceJSBridge.invokeCallbackHandler script on the
        // service WebView.
        assertTrue(async, async.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler") && async.contains("getNetworkType:ok"))
        val unknown = screen.call("noSuchApi")!!
        assertTrue(unknown, unknown.contains("noSuchApi:fail not supported"))
    }

    @Test
    fun pageBridgeAnswersOnThePage() = onScreen {
        val unknown = pageCall("noSuchApi")!!
        // The same unknown call through the page bridge is answered on the page WebView through
        // FinChatJSBridge instead.
        assertTrue(unknown, unknown.startsWith("javascript:FinChatJSBridge.invokeCallbackHandler") && unknown.contains("noSuchApi:fail not supported"))
    }

    // 3
    @Test
    fun reLaunchGoesToTheServiceUnlessTheStackIsBusy() = onScreen {
        host.reLaunchApplet()
        // The page path reaches the service JSON-escaped, hence the escaped slashes.
        assertTrue(serviceScript!!, serviceScript!!.contains("'reLaunch'") && serviceScript!!.contains("pages\\/index\\/index"))
        // Marks the stack as hot starting; the getNetworkType call that follows makes the
        // service's last script something else, so a missing reLaunch shows below.
        host.pageStack.setHotStarting(true)
        screen.call("getNetworkType")
        host.reLaunchApplet()
        assertFalse(serviceScript!!.contains("'reLaunch'"))
    }

    @Test
    fun pushedPageHidesTheOneBelowUntilPopped() = onScreen {
        val detail = newPage("packageA/pages/detail/detail")
        // Pushing is enough to load the page; no route call goes through the service.
        host.pageStack.pushPage(detail)
        screen.idle()
        assertEquals(detail, host.pageStack.currentPage)
        // The page below is hidden with GONE, not removed.
        assertEquals(View.GONE, page.visibility)
        assertTrue(shadowOf(webView(detail)).lastLoadDataWithBaseURL!!.data.contains("detail", ignoreCase = true))
        assertTrue(host.popPage())
        assertEquals(page, host.pageStack.currentPage)
        assertEquals(View.VISIBLE, page.visibility)
        // popPage refuses to remove the last page and returns false.
        assertFalse(host.popPage())
    }

    @Test
    fun missingPageShowsThePageNotFoundPage() = onScreen {
        val missing = newPage("pages/missing/missing")
        host.pageStack.pushPage(missing)
        screen.idle(2)
        // For a path with no page file, the HTML layout is shown and the page's WebView is set to
        // GONE.
        assertEquals(View.VISIBLE, missing.pageCore.htmlWebLayout.visibility)
        assertEquals(View.GONE, (missing.pageCore.pageWebView.webView as View).visibility)
    }

    // 4
    @Test
    fun navigationAndTabBarFollowThePageCalls() = onScreen {
        assertTrue(pageCall("setNavigationBarTitle", JSONObject().put("title", "Orders"))!!.contains("setNavigationBarTitle:ok"))
        assertEquals("Orders", page.navigationBar.getTitle())
        pageCall("showNavigationBarLoading")
        // The navigation bar's loading indicator is its ProgressBar becoming visible.
        assertEquals(View.VISIBLE, views(page.navigationBar).first { it is android.widget.ProgressBar }.visibility)
        pageCall("setTabBarBadge", JSONObject().put("index", 0).put("text", "3"))
        // The badge is a visible TextView in the tab bar holding the given text.
        assertTrue(views(host.tabBar).any { it is TextView && it.text == "3" && it.visibility == View.VISIBLE })
        pageCall("hideTabBar")
        assertEquals(View.GONE, host.tabBar.visibility)
    }

    @Test
    fun tabBarCallOnAMissingItemFails() = onScreen {
        // Index 5 names no tab item, so the call fails rather than being ignored.
        val answer = pageCall("setTabBarBadge", JSONObject().put("index", 5).put("text", "3"))!!
        assertTrue(answer, answer.contains("setTabBarBadge:fail tabbar item not found"))
    }

    // 5
    @Test
    fun moreMenuRestartsAndCloseCloses() = onScreen {
        // Capsule labels are collected once and reused later for the close button.
        val capsule = views(host.capsuleView).filterIsInstance<TextView>()
        capsule.first { it.text == "\u2022\u2022\u2022" }.performClick()
        // single() also requires exactly one more menu inside the page.
        val menu = views(page).filterIsInstance<AbsMoreMenu>().single()
        assertEquals(View.VISIBLE, menu.visibility)
        val restart = host.activity.getString(R.string.fin_applet_more_menu_restart)
        views(menu).filterIsInstance<TextView>().first { it.text == restart }.performClick()
        assertEquals(View.GONE, menu.visibility)
        // Restart hides the menu first, then starts FinAppHomeActivity again.
        assertEquals(FinAppHomeActivity::class.java.name, shadowOf(host.activity).nextStartedActivity.component!!.className)
        capsule.first { it.text == "\u2715" }.performClick()
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun moreMenuShowsTheHostItemsAboutAndFeedbackAndReportsClicks() {
        val clicks = mutableListOf<String>()
        // capsuleHandler is a static on FinAppProcessClient, so it is reset in the finally below
        // to keep other tests unaffected.
        FinAppProcessClient.capsuleHandler = object : CapsuleHandler() {
            // Two host items; only share is typed ON_MINI_PROGRAM, which sends its click through
            // the applet first.
            override fun getRegisteredMoreMenuItems(context: Context, appId: String) =
                listOf(MoreMenuItem("share", "Share", type = MoreMenuType.ON_MINI_PROGRAM), MoreMenuItem("fav", "Favourite"))
            // The more button only toggles the default menu, leaving every item to the SDK.
            override fun onMoreButtonClick(context: Context, appId: String, handler: MoreButtonClickHandler) =
                handler.changeDefaultMoreMenuVisibility()
            override fun onRegisteredMoreMenuItemClicked(
                context: Context, appId: String, path: String, menuItemId: String, appInfo: String?, bitmap: Bitmap?,
                callback: IAppletHandler.IAppletCallback
            ) { clicks.add("$menuItemId $path") }
        }
        try {
            onScreen {
                val more = views(host.capsuleView).filterIsInstance<TextView>().first { it.text == "\u2022\u2022\u2022" }
                // Each lookup clicks more again and searches the menu anew, since an item click
                // closes the menu.
                fun item(title: String) = more.performClick().let {
                    views(views(page).filterIsInstance<AbsMoreMenu>().single()).filterIsInstance<TextView>().first { it.text == title }
                }
                item("Favourite").performClick()
                screen.idle()
                // A plain host item is reported at once with the current page path.
                assertEquals(listOf("fav ${page.pagePath}"), clicks)
                item("Share").performClick()
                // An ON_MINI_PROGRAM item asks the service through
                // subscribeHandler('menuButtonList', ...); the JSON is cut out between that prefix
                // and the last comma, which starts the trailing argument.
                val ask = JSONObject(serviceScript!!.substringAfter("subscribeHandler('menuButtonList',").substringBeforeLast(","))
                assertEquals("share", ask.getString("menuId"))
                // The applet's answer is a menuButtonList call carrying imageUrl; only then is
                // share reported to the host.
                screen.call("menuButtonList", ask.put("imageUrl", "https://example.com/share.png"))
                assertEquals(listOf("fav ${page.pagePath}", "share ${page.pagePath}"), clicks)
                // The stored callback for that item click is dropped once answered.
                assertTrue(MoreMenuCallbackStore.callbacks.isEmpty())
                item(host.activity.getString(R.string.fin_applet_more_menu_about)).performClick()
                assertEquals(AboutAppletActivity::class.java.name, shadowOf(host.activity).nextStartedActivity.component!!.className)
                item(host.activity.getString(R.string.fin_applet_more_menu_feedback_and_complaint)).performClick()
                val feedback = shadowOf(host.activity).nextStartedActivity
                assertEquals(FeedBackAppletActivity::class.java.name, feedback.component!!.className)
                // Feedback receives the applet id as its appId extra.
                assertEquals("YOUR_APPLET_ID", feedback.getStringExtra("appId"))
            }
        } finally {
            FinAppProcessClient.capsuleHandler = null
        }
    }

    // 6
    @Test
    fun pullDownRefreshStartsAndStopsAsThePageAsks() = onScreen {
        pageCall("startPullDownRefresh")
        assertTrue(page.refreshLayout.isRefreshing)
        // Starting the refresh also tells the service with an onPullDownRefresh event.
        assertTrue(serviceScript!!, serviceScript!!.contains("'onPullDownRefresh'"))
        pageCall("stopPullDownRefresh")
        assertFalse(page.refreshLayout.isRefreshing)
    }

    // 7
    @Test
    fun pageSwitchRecordsShowAndHide() = onScreen {
        val events = mutableListOf<String>()
        // The recorder outlives a test: the callbacks earlier tests registered (the first accepting one takes an event) go.
        (EventRecorder::class.java.getDeclaredField("callbacks\$delegate").apply { isAccessible = true }.get(mainEventRecorder) as Lazy<*>)
            .value.let { (it as MutableCollection<*>).clear() }
        // acceptsReport returns false, so each event is only logged here, with nothing else
        // changed.
        mainEventRecorder.insertMarked(object : EventRecorder.RecordCallback {
            override fun handleReportAsync(event: ReportEvent, callback: (Boolean) -> Unit) {}
            override fun handleReportWithRetry(event: ReportEvent, callback: (Boolean) -> Unit) {}
            override fun onReport(event: ReportEvent) {}
            // Backslashes are stripped so escaped slashes in serialized paths compare as plain
            // paths.
            override fun acceptsReport(event: ReportEvent): Boolean = false.also { events.add(gSon.toJson(event).replace("\\", "")) }
        })
        host.pageStack.pushPage(newPage("packageA/pages/detail/detail"))
        screen.idle(2)
        // The pushed detail page is recorded by its .html path.
        assertTrue(events.toString(), events.any { it.contains("packageA/pages/detail/detail.html") })
        // The covered index page is recorded with a duration.
        assertTrue(events.toString(), events.any { it.contains("pages/index/index.html") && it.contains("duration") })
    }

    @Test
    fun componentPageContainerHostsAPage() = onScreen {
        // A PageContainer hosts a page outside the page stack; adding it to the content layout and
        // idling loads it.
        val container = PageContainer(host.activity, host, "pages/index/index", page.webApisManager, host.appletController.getService(), "appLaunch")
        host.contentLayout.addView(container)
        screen.idle()
        val webView = container.pageCore.pageWebView.innerView as WebView
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL!!.data.contains("<h1>Sample applet</h1>"))
        container.onHide()
        // onHide sends a hide event to the service.
        assertTrue(serviceScript!!, serviceScript!!.contains("\"event\":\"hide\""))
    }

    // 8
    private fun Screen.imageData(src: String): JSONObject {
        // "7" is the callback id that the answer script is matched on below.
        ImageDataLoader(host.appConfig, page.pageCore).loadImage("7", JSONObject().put("src", src).toString())
        // Image loading may take several idles; up to 20 are tried before the test fails.
        repeat(20) {
            val script = shadowOf(webView(page)).lastEvaluatedJavascript.orEmpty()
            // The answer has the form invokeCallbackHandler(7,<json>); the JSON is what lies
            // between "(7," and the final ")".
            if (script.contains("invokeCallbackHandler(7,")) return JSONObject(script.substringAfter("(7,").removeSuffix(")"))
            screen.idle()
        }
        throw AssertionError("no answer for $src")
    }

    @Test
    fun pageImagesBecomeDataUrls() = onScreen {
        // 64 bytes with values 0 to 63; NO_WRAP keeps the base64 free of line breaks so the
        // strings compare exactly.
        val bytes = ByteArray(64) { it.toByte() }
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        // A leading "/" in src is read from the applet's package source folder, so the file is
        // written there.
        File(host.appConfig.getMiniAppSourcePath(host.activity), "img/logo.png").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        assertEquals(dataUrl, imageData("/img/logo.png").getString("data"))
        File(AbsAppletDirProvider.convertFinFilePath(host.activity, host.appConfig, "finfile://usr/a.png")).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        assertEquals(dataUrl, imageData("finfile://usr/a.png").getString("data"))
        // Port 0 lets the system choose a free port on loopback; the chosen one is read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/b.png") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { out -> out.write(bytes) } }
        server.start()
        try {
            assertEquals(dataUrl, imageData("http://${server.address.address.hostAddress}:${server.address.port}/b.png").getString("data"))
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun imageOutsideThePackageGetsNoData() = onScreen {
        // A path that climbs out of the package gets an answer without a data field, so opt
        // returns null.
        assertNull(imageData("/../../../secret.png").opt("data"))
    }
}
