/*
 * Tests the applet screen's jobs by opening it through AppletScreen against a stub store: the
 * loading page until the first page, the error page and its retry, the not-found dialog, capsule
 * closing, repeated starts, cache use and updates, component mode, restart at a page, and calls
 * from the main process. The applet cache is kept between the screens opened in one test, so a
 * later screen sees what an earlier one stored. Static hooks such as the transition animation, the
 * capsule handler and the main-process call handler are set inside try and cleared in finally, so
 * no test leaks them into another.
 */
package com.syvonix.lib.applet.main

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.applet_wrapper.tool.FinAppInitTools
import com.syvonix.applet_wrapper.ui.view.CustomLoadingPage
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.anim.ReverseSlideFromRightToLeftAnim
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.ipc.IpcHelper
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.ipc.IpcRegistry
import com.syvonix.lib.applet.ipc.PictureCallback
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.main.host.HostManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.component.ComponentHolder
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.Outcome
import com.syvonix.lib.applet.testing.finishPageLoads
import com.syvonix.lib.applet.testing.startStoreServer
import com.syvonix.lib.applet.testing.storeData
import com.syvonix.lib.applet.testing.waitFor
import com.syvonix.lib.applet.testing.webViews
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/** The applet screen's jobs: loading and first page, error page, close, start rules, cache, restart, main-process calls. */
@RunWith(RobolectricTestRunner::class)
class AppletScreenJobsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Collects the text of every visible TextView, depth first. The walk stops at any view that is
     * not VISIBLE, so hidden groups hide all their descendants.
     */
    private fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Restart and retry intents carry the applet as FinAppInfo JSON in this extra. Reading it back
     * lets the tests check the appId and the launch params.
     */
    private fun infoOf(intent: Intent): FinAppInfo =
        gSon.fromJson(intent.getStringExtra(IpcLauncher.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)

    /** The running applet as the main process's registry holds it. */
    private fun running() = IpcRegistry.instance.findByAppId("YOUR_APPLET_ID")!!

    @Test
    fun wrappersLoadingPageShowsUntilTheFirstPageIsHandedToThePageLayer() {
        // Starts the SDK through the wrapper's init, so the screen uses the wrapper's config with
        // its CustomLoadingPage. idleAtStart = false lets the test see the loading page before any
        // start work has run.
        FinAppInitTools.initFinSDK(app)
        AppletScreen(sdkConfig = FinAppClient.finAppConfig, idleAtStart = false).use { screen ->
            val host = screen.activity.appHost!!
            val hostView = host.hostView
            // single() fails unless exactly one child of the host view is a CustomLoadingPage.
            val loading = (0 until hostView.childCount).map { hostView.getChildAt(it) }.filterIsInstance<CustomLoadingPage>().single()
            assertTrue(shownTexts(loading).contains(app.getString(R.string.fin_applet_tech_support)))
            screen.idle(3)
            assertEquals("pages/index/index.html", host.pageStack.currentPage?.pagePath)
            // After three idle rounds the first page has been pushed, and the loading page has
            // been detached from the host view.
            assertNull(loading.parent)
        }
    }

    @Test
    fun aLoadingClassThatIsNoLoadingPageGivesTheSdksOwn() {
        // loadingLayoutCls names TextView, which is not a loading page class, so the host uses
        // FinAppletDefaultLoadingPage instead.
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(FinStoreConfig(
            "YOUR_SDK_KEY", "YOUR_SDK_SECRET", "https://api.finclip.com", "", "/api/v1/mop/", "", "SM"
        ))).setUiConfig(FinAppConfig.UIConfig().apply { loadingLayoutCls = TextView::class.java }).build()
        AppletScreen(sdkConfig = config, idleAtStart = false).use { screen ->
            assertEquals(FinAppletDefaultLoadingPage::class.java, screen.activity.appHost!!.loadingView.javaClass)
        }
    }

    @Test
    fun startErrorEndsOnTheErrorPageWithCodeAndMessageAndRetryStartsAgain() {
        // With a start error, only the failure layout stays visible, and it shows the message
        // followed by the code in parentheses.
        AppletScreen(error = Error(11002, "", "licence refused")).use { screen ->
            val page = screen.activity.appHost!!.loadingView
            assertEquals(View.VISIBLE, page.failureLayout.visibility)
            assertEquals(View.GONE, page.loadingLayout.visibility)
            assertTrue(shownTexts(page.failureLayout).contains("licence refused(11002)"))
            // Retry starts FinAppHomeActivity again for the same appId and finishes the failed
            // screen.
            page.failureLayout.findViewById<View>(R.id.btnFailReload).performClick()
            val retry = shadowOf(app).nextStartedActivity
            assertEquals(FinAppHomeActivity::class.java.name, retry.component?.className)
            assertEquals("YOUR_APPLET_ID", infoOf(retry).appId)
            assertTrue(screen.activity.isFinishing)
        }
    }

    @Test
    fun retryAfterAnUnpackFailureDropsTheCachedApplet() {
        // The first screen stores the applet in the cache. After a retry following error 13016,
        // the release entry is gone.
        AppletScreen().use { it.idle(3) }
        val cache = DomainCrtDatabase.getInstance(app).appletCache
        assertNotNull(cache.fetchWithType("YOUR_APPLET_ID", FinAppletType.RELEASE, true))
        AppletScreen(error = Error(13016, "", "unzip failed")).use { screen ->
            screen.activity.appHost!!.loadingView.failureLayout.findViewById<View>(R.id.btnFailReload).performClick()
        }
        assertNull(cache.fetchWithType("YOUR_APPLET_ID", FinAppletType.RELEASE, true))
    }

    @Test
    fun unknownAppletEndsInTheErrorDialogWhoseConfirmClosesTheApplet() {
        AppletScreen("NO_SUCH_APPLET").use { screen ->
            screen.idle(2)
            // An unknown appId ends in an AlertDialog with the message and code 12003. Its
            // positive button moves the task to the back.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
            assertEquals("applet not found: NO_SUCH_APPLET(12003)", message)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            screen.idle()
            assertTrue(shadowOf(screen.activity).isTaskMovedToBack)
        }
    }

    @Test
    fun capsuleCloseInSingleTaskFinishesTheScreenWithTheBackTransition() {
        // The animation is a static on IpcLauncher.instance, so it is reset in finally.
        IpcLauncher.instance.activityTransitionAnim = ReverseSlideFromRightToLeftAnim
        try {
            AppletScreen(isSingleTask = true).use { screen ->
                screen.idle(2)
                val capsule = screen.activity.appHost!!.capsuleView
                // The capsule's last child is clicked as its close button. In single-task mode
                // this finishes the screen with slide_in_left_back as the enter animation.
                capsule.getChildAt(capsule.childCount - 1).performClick()
                assertTrue(screen.activity.isFinishing)
                assertEquals(R.anim.slide_in_left_back, shadowOf(screen.activity).pendingTransitionEnterAnimationResourceId)
            }
        } finally {
            IpcLauncher.instance.activityTransitionAnim = null
        }
    }

    @Test
    fun aCapsuleHandlerOverridingTheCloseClickTakesItAndItsHandlerCloses() {
        var clicked: CapsuleHandler.CloseButtonClickHandler? = null
        // A capsule handler that overrides onCloseButtonClick takes the click. The screen stays
        // open until the handler it was given calls closeApplet.
        FinAppProcessClient.capsuleHandler = object : CapsuleHandler() {
            override fun onCloseButtonClick(context: Context, appId: String, handler: CloseButtonClickHandler) {
                clicked = handler
            }
        }
        try {
            AppletScreen(isSingleTask = true).use { screen ->
                screen.idle(2)
                val capsule = screen.activity.appHost!!.capsuleView
                capsule.getChildAt(capsule.childCount - 1).performClick()
                assertFalse(screen.activity.isFinishing)
                clicked!!.closeApplet()
                assertTrue(screen.activity.isFinishing)
            }
        } finally {
            FinAppProcessClient.capsuleHandler = null
        }
    }

    @Test
    fun secondStartBringsTheRunningAppletForwardUnlessSeveralMayRun() {
        val info = AppletScreen().use { screen ->
            screen.idle(2)
            val info = screen.activity.appHost!!.finAppInfo
            var answered = false
            val callback = object : FinCallback<String> {
                override fun onSuccess(result: String?) { answered = true }
                override fun onError(code: Int, error: String?) {}
                override fun onProgress(status: Int, info: String?) {}
            }
            // The sixth argument is false while the applet is already running. No activity starts
            // and the callback's onSuccess is called. With true, as in the next launch, a new
            // intent with FLAG_ACTIVITY_MULTIPLE_TASK is started.
            IpcLauncher.instance.launch(app, info, null, false, true, false, callback)
            screen.idle()
            assertTrue(answered)
            assertNull(shadowOf(app).nextStartedActivity)
            IpcLauncher.instance.launch(app, info, null, false, true, true, null)
            val another = shadowOf(app).nextStartedActivity
            assertTrue(another.flags and Intent.FLAG_ACTIVITY_MULTIPLE_TASK != 0)
            info
        }
        // A closed applet no longer runs: its next start opens a screen again.
        IpcLauncher.instance.launch(app, info, null, false, true, false, null)
        assertEquals(FinAppHomeActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun secondStartOpensFromTheCacheAndTheUpdateCheckAppliesTheNewerVersion() {
        // Works on a temp copy of the stub data so the test can edit applet.json without changing
        // the shared stubs.
        val data = Files.createTempDirectory("store").toFile()
        File("stubs/server/data").copyRecursively(data)
        AppletScreen(data = data).use { it.idle(3) }
        val cache = DomainCrtDatabase.getInstance(app).appletCache
        val cached = cache.getWithType("YOUR_APPLET_ID", FinAppletType.RELEASE)!!
        // The cached entry is renamed, so the title seen on the next screen proves that the screen
        // opened from the cache and not from the store.
        cached.name = "Cached title"
        cache.saveAndMarkUsed(cached)
        val applet = File(data, "applets/YOUR_APPLET_ID/applet.json")
        // The store now offers sequence 3. The update check on the next screen finds it and tells
        // the service onUpdateReady. applyUpdate then finishes the screen and starts a restart
        // intent.
        applet.writeText(JSONObject(applet.readText()).put("appVersion", "1.0.1").put("sequence", 3).toString())
        val restart = AppletScreen(data = data).use { screen ->
            screen.idle(3)
            val host = screen.activity.appHost!!
            assertEquals("Cached title", host.finAppInfo.appTitle)
            assertNotNull(host.pageStack.currentPage)
            assertTrue(shadowOf(screen.serviceWebView).lastEvaluatedJavascript.contains("onUpdateReady"))
            screen.call("applyUpdate")
            assertTrue(screen.activity.isFinishing)
            shadowOf(app).nextStartedActivity
        }
        assertEquals(FinAppHomeActivity::class.java.name, restart.component?.className)
        // The restart opens the new version: its packages are downloaded and no update is offered again.
        AppletScreen(data = data, startIntent = restart).use { screen ->
            screen.idle(3)
            // The screen started by the restart intent runs sequence 3 and downloads the packages
            // for that sequence. After this restart the cache reports numberUsed 1.
            assertEquals(3, screen.activity.appHost!!.finAppInfo.sequence)
            assertTrue(screen.server.getRecords("runtime/download").any { it.startsWith("applet/YOUR_APPLET_ID/3/") })
            assertTrue(shadowOf(screen.serviceWebView).lastEvaluatedJavascript.contains("\"hasUpdate\":false"))
            assertEquals(1, cache.getWithType("YOUR_APPLET_ID", FinAppletType.RELEASE)!!.numberUsed)
        }
    }

    @Test
    fun anOpenedAppletIsAUsedApplet() {
        // Goes through the SDK's manager. After one opening the applet counts as used, with
        // numberUsed 1, while an id never opened does not.
        FinAppInitTools.initFinSDK(app)
        val manager = FinAppClient.finAppManager!!
        AppletScreen(sdkConfig = FinAppClient.finAppConfig).use { it.idle(3) }
        assertTrue(manager.isUsedApplet("YOUR_APPLET_ID"))
        assertEquals(1, manager.getUsedApplet("YOUR_APPLET_ID")!!.numberUsed)
        assertFalse(manager.isUsedApplet("NO_SUCH_APPLET"))
    }

    @Test
    fun componentModeShowsTheAppletInTheCallersActivityBehindTheLicenceCheck() {
        FinAppInitTools.initFinSDK(app)
        val data = storeData("applets/YOUR_APPLET_ID/applet.json") { put("projectType", 3) }   // a component
        val server = startStoreServer(data)
        // The caller is a plain FragmentActivity that hosts the component. It is torn down in
        // finally, together with the store server.
        val callerController = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val caller = callerController.get()
        var holder: ComponentHolder? = null
        val component = object : ComponentCallback {
            override fun onComponentCreated(componentHolder: ComponentHolder?) { holder = componentHolder }
            override fun onContentSizeChanged(width: Int, height: Int) {}
            override fun onError(code: Int, error: String?) {}
            override fun onContentLoaded() {}
            override fun onSuccess(result: String?) {}
        }
        try {
            // The start through the SDK meets the licence check, which refuses the placeholder key.
            val refused = Outcome<String>()
            FinAppClient.appletApiManager.startApplet(caller, IFinAppletRequest.fromAppId("https://api.finclip.com", "YOUR_APPLET_ID"), refused, component)
            // The Outcome waits for the refusal, error code 11002. No component holder was
            // created.
            assertEquals(11002, refused.await().code)
            assertNull(holder)
            // Past the check the SDK launches the component.
            val info = FinAppInfo().apply {
                appId = "YOUR_APPLET_ID"
                appType = "release"
                finStoreConfig = FinAppClient.finAppConfig!!.finStoreConfigs.first()
            }
            // With componentMode set, the launch hands a ComponentHolder to onComponentCreated.
            // The test then shows the holder's view in the caller.
            IpcLauncher.instance.launch(caller, info, null, false, true, false, null, componentMode = true, componentCallback = component)
            caller.setContentView(holder!!.getView())
            val host = HostManager.getHost("YOUR_APPLET_ID")!!
            val loaded = mutableSetOf<Any>()
            // Each round finishes pending page loads in the caller's window, passing in the same
            // loaded set, until the host has a page container.
            waitFor { finishPageLoads(caller.window.decorView, loaded); host.pageContainer != null }
            assertEquals("pages/index/index.html", host.pageContainer!!.pagePath)
            // The page container's grandparent is the holder's view, so the page is rendered
            // inside the component.
            assertTrue(host.pageContainer!!.parent.parent === holder!!.getView())
            // The service's events reach the component's page, named by its id or with none named.
            val page = host.pageContainer!!.pageCore
            val pageView = page.pageWebView.innerView as WebView
            // The service WebView is the caller's only other WebView with the JS bridge; single()
            // fails if there is not exactly one.
            val service = webViews(caller.window.decorView).filter { it !== pageView }
                .map { shadowOf(it).getJavascriptInterface(WebViewEngine.JS_INTERFACE_NAME) }.filterIsInstance<JsBridgeInterface>().single()
            // Publishing to a list holding the page's id, and to an empty list, both end in the
            // same subscribeHandler call on the page with its pageCoreId.
            for (ids in listOf("[${page.pageCoreId}]", "[]")) {
                service.publishHandler("custom_event_a", "{}", ids)
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_a',{},${page.pageCoreId})",
                    shadowOf(pageView).lastEvaluatedJavascript)
            }
        } finally {
            callerController.pause().stop().destroy()
            server.stop()
        }
    }

    @Test
    fun restartReopensTheAppletAtTheGivenPage() {
        val restart = AppletScreen().use { screen ->
            screen.idle(2)
            // Restarting with a path and a query finishes the screen. The new intent carries
            // "id=7" as launchParams, and the reopened screen starts at the given path.
            screen.activity.appHost!!.restartApplet(null, "packageA/pages/detail/detail", "id=7")
            assertTrue(screen.activity.isFinishing)
            shadowOf(app).nextStartedActivity
        }
        assertEquals("id=7", infoOf(restart).startParams?.launchParams)
        // Outside single-task mode the applet owns its task: the restart clears it.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        AppletScreen(startIntent = restart).use { screen ->
            screen.idle(3)
            assertEquals("packageA/pages/detail/detail", screen.activity.appHost!!.pageStack.currentPage?.pagePath)
        }
    }

    @Test
    fun mainProcessCallsReachTheAppletAndAnswer() {
        AppletScreen().use { screen ->
            screen.idle(2)
            // The registry's record of the running applet is the target for calls made from the
            // main process.
            val applet = running()
            FinAppProcessClient.mainProcessCallHandler = object : FinAppProcessClient.MainProcessCallHandler {
                override fun onMainProcessCall(apiName: String, params: String, callback: FinSimpleCallback<String>) {
                    callback.onSuccess("$apiName $params")
                }
            }
            val answers = mutableListOf<String?>()
            val answer = object : ApiCallback.Stub() {
                override fun onSuccess(result: String?) { answers.add(result) }
                override fun onError(code: Int, message: String?) { answers.add("error $code") }
                override fun onCancel() { answers.add("cancel") }
            }
            try {
                // callApi passes the name and params to mainProcessCallHandler, whose answer
                // "greet {}" comes back through onSuccess. The handler is static, so it is cleared
                // in finally.
                IpcHelper.instance.callApi(applet, "greet", "{}", 0, answer)
                screen.idle()
                assertEquals(listOf<String?>("greet {}"), answers)
            } finally {
                FinAppProcessClient.mainProcessCallHandler = null
            }

            var picture: Bitmap? = null
            // capturePicture with false still delivers a bitmap after idling.
            applet.callback.capturePicture(false, object : PictureCallback.Stub() {
                override fun onCaptured(bitmap: Bitmap?) { picture = bitmap }
            })
            screen.idle()
            assertNotNull(picture)

            // evaluateJavascript, given the same callback, makes the current page's WebView run a
            // script that reads outerHTML.
            applet.callback.evaluateJavascript(answer)
            screen.idle()
            val page = screen.activity.appHost!!.pageStack.currentPage!!
            assertTrue(shadowOf(page.pageCore.pageWebView.innerView as WebView).lastEvaluatedJavascript.contains("outerHTML"))

            // closeApplet from the main process moves the task to the back and does not finish the
            // screen.
            applet.callback.closeApplet()
            screen.idle()
            assertTrue(shadowOf(screen.activity).isTaskMovedToBack)
            assertFalse(screen.activity.isFinishing)
        }
    }
}
