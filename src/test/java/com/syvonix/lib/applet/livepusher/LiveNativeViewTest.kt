/*
 * Tests the page's native views built from host classes named in the config: live pushers and live
 * players, the tasks run on them through the service's invoke*Task APIs, the pusher and player
 * moving into and out of the small window, the same-layer clients of the embedded manager, and
 * WebRTC video placed by a custom event handler. The host creates the test classes from their
 * names, so the instances report back through companion-object state that @Before clears. A test
 * first puts a class name into the host's FinAppConfig by reflection and only then shows the view,
 * because the class is read when the view is created.
 */
package com.syvonix.lib.applet.livepusher

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.embedded.player.LivePlayerEmbeddedClient
import com.syvonix.lib.applet.embedded.player.LivePusherEmbeddedClient
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.interfaces.IRendererView
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.sdk.event.handler.ICustomEventHandler
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.pageAnswer
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A host's event handler that records each task's name and answers it ok. */
private inline fun <reified T> taskRecorder(tasks: MutableList<String>): T =
    java.lang.reflect.Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        tasks += method.name
        (args[1] as INativeView.ICallback).onSuccess(mapOf("errMsg" to "${method.name}:ok"))
    } as T

/**
 * The page's native views made from the host's classes (live pusher, live player), their tasks
 * through the service's invoke*Task APIs, the small-window pusher, the same-layer clients the
 * embedded manager makes for their tags, and the WebRTC views the host's custom event handler gives.
 */
@RunWith(RobolectricTestRunner::class)
class LiveNativeViewTest {

    /** The host's pusher: a view, tasks answered "<task>:ok", its callback kept for the test. */
    class TestPusher(val host: Host) : ILivePusher {
        override var livePusherParams: LivePusherParams? = null
        override lateinit var showNativeViewParams: ShowNativeViewParams
        /**
         * The callback is kept so the test can raise pusher state changes itself, as if they came
         * from the pusher.
         */
        lateinit var callback: ILivePusher.Callback
        val tasks = mutableListOf<String>()
        var destroyed = false

        override fun onCreateLivePusher(context: Context, livePusherParams: LivePusherParams, showNativeViewParams: ShowNativeViewParams, callback: ILivePusher.Callback): View? {
            this.livePusherParams = livePusherParams
            this.showNativeViewParams = showNativeViewParams
            this.callback = callback
            // Each instance the host builds registers itself here. When the small window builds a
            // second pusher, it ends up at pushers[1].
            pushers += this
            return View(context)
        }

        /**
         * Every method of the returned handler is a proxy that records the method name and answers
         * "<name>:ok". It casts the second argument to the callback, so each handler method called
         * must take its callback in that position.
         */
        override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): ILivePusher.EventHandler =
            taskRecorder(tasks)

        override fun onUpdateLivePusher(context: Context, livePusherParams: LivePusherParams?, showNativeViewParams: ShowNativeViewParams, view: View) = Unit
        /**
         * Set when the host tears the view down. The tests check it after remove and after the
         * small-window close button is clicked.
         */
        override fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View) { destroyed = true }
    }

    /** The host's player, whose view renders into a same-layer surface. */
    class TestPlayer : ILivePlayer {
        override lateinit var showNativeViewParams: ShowNativeViewParams
        val tasks = mutableListOf<String>()

        /**
         * Implements IRendererView so that a same-layer client can hand it a surface. rendered
         * holds the last surface it was given and is null again after destroySurface.
         */
        class RendererView(context: Context) : View(context), IRendererView {
            var rendered: Surface? = null
            override fun setSurface(surface: Surface) { rendered = surface }
            override fun destroySurface(surface: Surface) { rendered = null }
        }

        override fun onCreateLivePlayer(context: Context, livePlayerParams: LivePlayerParams, showNativeViewParams: ShowNativeViewParams, callback: ILivePlayer.Callback): View {
            this.showNativeViewParams = showNativeViewParams
            return RendererView(context)
        }

        override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): ILivePlayer.EventHandler =
            taskRecorder(tasks)

        override fun onUpdateLivePlayer(context: Context, livePlayerParams: LivePlayerParams?, showNativeViewParams: ShowNativeViewParams, view: View) = Unit
        override fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View) = Unit
    }

    /** The host's WebRTC: a view for each video it is asked to insert, the same view for the others. */
    class TestWebRtc : ICustomEventHandler {
        /**
         * params must not be null, or the !! throws. Without a "position" object the video is
         * answered with a null position.
         */
        override fun onCustomEvent(activity: android.app.Activity, event: String, params: String?, answer: (Any?) -> Unit) {
            val position = JSONObject(params!!).optJSONObject("position")?.let {
                WebRTCVideo.Position(it.getInt("width"), it.getInt("height"), it.getInt("left"), it.getInt("top"))
            }
            // Only the first event creates a view, stored in rtcView. Later updates and removals
            // get that same view, so the test can follow one view through insert, update and
            // remove.
            answer(WebRTCVideo(WebRTCVideo.Params(position), rtcView ?: View(activity).also { rtcView = it }))
        }
    }

    /**
     * The host creates these classes from their names, so the tests cannot hand them references.
     * Instances and tests share state through these fields instead.
     */
    companion object {
        val pushers = mutableListOf<TestPusher>()
        var rtcView: View? = null
    }

    @Before
    fun clear() {
        pushers.clear()
        rtcView = null
        // The small-window state in PlayerWindowManager is static as well. It is reset so that a
        // pusher or player left in the small window does not carry over into the next test.
        PlayerWindowManager.livePusherInPipMode = null
        PlayerWindowManager.livePlayerInPipMode = null
    }

    /**
     * Writes a private FinAppConfig field of the running host by reflection. The name must match
     * the declared field exactly, or getDeclaredField throws NoSuchFieldException.
     */
    private fun configure(screen: AppletScreen, field: String, value: Any?) {
        FinAppConfig::class.java.getDeclaredField(field).apply { isAccessible = true }
            .set(screen.activity.getHost().finAppConfig, value)
    }

    /**
     * Round-trips the map through gSon so the params are built the same way as from page JSON. The
     * extra entries end up under "params".
     */
    private fun params(id: String, extra: Map<String, Any> = emptyMap()): ShowNativeViewParams =
        gSon.fromJson(gSon.toJson(mapOf("nativeViewId" to id, "params" to extra)), ShowNativeViewParams::class.java)

    private fun task(id: String, name: String) = JSONObject().put("nativeViewId", id).put("eventName", name).put("data", JSONObject())

    /**
     * Runs three rounds of idling before taking the current page. The !! fails the test if no page
     * has been pushed by then.
     */
    private fun onScreen(block: (AppletScreen, AppPage) -> Unit) = AppletScreen().use { screen ->
        screen.idle(3)
        block(screen, screen.activity.appHost!!.pageStack.currentPage!!)
    }

    @Test
    fun hostPusherIsShownRunsTasksSendsEventsAndIsRemoved() = onScreen { screen, page ->
        configure(screen, "customComponents", mapOf("live-pusher" to TestPusher::class.java.name))
        // This container holds the pushers by nativeViewId. The test later reads the shown view,
        // and the empty map after removal, from it.
        val views = page.pageCore.getLivePusherContainer()
        views.show("live-pusher", params("p1"))
        val pusher = pushers.single()
        // The host passed itself to the constructor when it built the pusher from the class name.
        assertSame(screen.activity.getHost(), pusher.host)
        assertTrue(views.getLivePusherViews()["p1"]!!.isAttachedToWindow)

        // invokeLivePusherTask finds the pusher by nativeViewId and forwards the event name to its
        // handler, which records it and answers ok.
        assertTrue(screen.call("invokeLivePusherTask", task("p1", "livePusherStart"))!!.contains("livePusherStart:ok"))
        assertEquals(listOf("livePusherStart"), pusher.tasks)
        // a pusher's id is no live player
        assertTrue(screen.call("invokeLivePlayerTask", task("p1", "liveplayerPause"))!!.contains("fail"))

        // A state change raised through the kept callback reaches the page as a
        // live_pusher_statechange event carrying the view id and the code, here 1002.
        pusher.callback.onStateChange(mapOf("code" to 1002))
        screen.idle()
        val event = pageAnswer(page)!!
        assertTrue(event, event.contains("live_pusher_statechange") && event.contains("p1") && event.contains("1002"))

        // Removing by id calls onDestroyLivePusher and takes the entry out of the container's map.
        views.remove("p1")
        assertTrue(pusher.destroyed)
        assertTrue(views.getLivePusherViews().isEmpty())
    }

    @Test
    fun hostPlayerRunsTasksThroughInvokeNativeViewTask() = onScreen { screen, page ->
        configure(screen, "customComponents", mapOf("live-player" to TestPlayer::class.java.name))
        page.pageCore.nativeViews.show("live-player", params("v1"))
        // invokeNativeViewTask finds the player by id alone. An id that no view has, such as
        // "none", is answered with fail.
        assertTrue(screen.call("invokeNativeViewTask", task("v1", "liveplayerPause"))!!.contains("liveplayerPause:ok"))
        assertTrue(screen.call("invokeNativeViewTask", task("none", "liveplayerPause"))!!.contains("fail"))
    }

    @Test
    fun withoutAHostClassTheViewIsBlankAndAMissingClassFails() = onScreen { screen, page ->
        val views = page.pageCore.nativeViews
        // With no customComponents entry, show still inserts a view, and it is exactly
        // android.view.View.
        views.show("live-player", params("v1"))
        assertEquals(View::class.java, views.getLivePlayerViews()["v1"]!!.javaClass)

        configure(screen, "customComponents", mapOf("live-pusher" to "com.example.NoSuchPusher"))
        // A class name that cannot be loaded makes show throw ClassNotFoundException; it is not
        // answered as a failure.
        assertThrows(ClassNotFoundException::class.java) { views.show("live-pusher", params("p1")) }
    }

    @Test
    fun pusherGoesToTheSmallWindowWhenAnotherPageOpensAndCloses() = onScreen { screen, page ->
        configure(screen, "customComponents", mapOf("live-pusher" to TestPusher::class.java.name))
        // pictureInPictureMode "push", together with closeType "navigateTo" on hide, is the case
        // in which the pusher moves to the small window.
        page.pageCore.nativeViews.show("live-pusher", params("p1", mapOf("pictureInPictureMode" to "push")))
        page.pageCore.closeType = "navigateTo"
        page.pageCore.hide()
        screen.idle()

        val host = screen.activity.getHost()
        assertTrue(PlayerWindowManager.isLivePusherInPipMode(host))
        // The small window builds its own pusher, the second one created. It gets params with
        // pipMode set, and its only task so far is livePusherResume.
        val small = pushers[1]
        assertTrue(small.showNativeViewParams.pipMode)
        assertEquals(listOf("livePusherResume"), small.tasks)
        // The service is told through liveComponentPictureInPictureStatus that the pusher entered
        // the small window.
        val entered = shadowOf(screen.serviceWebView).lastEvaluatedJavascript!!
        assertTrue(entered, entered.contains("liveComponentPictureInPictureStatus") && entered.contains("enter"))

        // The close button in the small window ends the mode, destroys the small-window pusher and
        // tells the service "leave".
        PlayerWindowManager.obtainPlayerWindow(host).findViewById<ImageView>(R.id.pip_live_pusher_close_btn).performClick()
        screen.idle()
        assertFalse(PlayerWindowManager.isLivePusherInPipMode(host))
        assertTrue(small.destroyed)
        assertTrue(shadowOf(screen.serviceWebView).lastEvaluatedJavascript!!.contains("leave"))
    }

    @Test
    fun playerLeavesTheSmallWindowWhenItsPageShowsAgain() = onScreen { screen, page ->
        configure(screen, "customComponents", mapOf("live-player" to TestPlayer::class.java.name))
        val views = page.pageCore.nativeViews
        // The mode list holds both "push" and "pop". The player leaves the container while its
        // page is hidden and comes back to it when the page shows again.
        views.show("live-player", params("v1", mapOf("pictureInPictureMode" to listOf("push", "pop"))))
        val view = views.getLivePlayerViews()["v1"]!!
        page.pageCore.closeType = "navigateTo"
        page.pageCore.hide()
        screen.idle()
        val host = screen.activity.getHost()
        assertTrue(PlayerWindowManager.isLivePlayerInPipMode(host))
        assertFalse(view.parent === views)

        page.pageCore.show()
        screen.idle()
        assertFalse(PlayerWindowManager.isLivePlayerInPipMode(host))
        assertSame(views, view.parent)
        // Showing the page again also clears the static livePlayerInPipMode.
        assertNull(PlayerWindowManager.livePlayerInPipMode)
    }

    /**
     * Answers every call with nothing and reports widget id 1.
     */
    private class Widget : IEmbeddedWidget {
        override fun getWidgetId() = 1L
        override fun setEventResponseType(type: IEmbeddedWidget.EventResponseType?) = Unit
        override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) = Unit
        override fun onClientError(client: IEmbeddedWidgetClient?) = Unit
    }

    @Test
    fun embeddedManagerMakesSameLayerClientsThatRenderIntoTheLiveView() = onScreen { screen, page ->
        configure(screen, "customComponents", mapOf("live-player" to TestPlayer::class.java.name))
        val pageCore = page.pageCore
        pageCore.nativeViews.show("live-player", params("v1"))
        val manager = pageCore.getEmbeddedManager()
        // The manager reads the nativeViewId out of the JSON string stored under "data".
        val data = mapOf("data" to """{"nativeViewId":"v1"}""")
        val client = manager.createWidgetClient("live-player", data, Widget()) as LivePlayerEmbeddedClient
        // A second request for the same tag and data returns the client already made.
        assertSame(client, manager.createWidgetClient("live-player", data, Widget()))
        screen.idle()
        val shown = pageAnswer(page)!!
        // Creating the client sends showLivePlayer to the page, with sameLayer set to true.
        assertTrue(shown, shown.contains("showLivePlayer") && shown.contains("\"sameLayer\":true"))

        val surface = Surface(SurfaceTexture(0))
        // After idling, the surface given to the client has been handed to the player's
        // RendererView through setSurface.
        client.onSurfaceCreated(surface)
        screen.idle()
        assertSame(surface, (pageCore.getLivePlayerContainer().getLivePlayerViews()["v1"] as TestPlayer.RendererView).rendered)
        // The "live-pusher" tag gives a pusher client even though no pusher with id "p1" has been
        // shown.
        assertTrue(manager.createWidgetClient("live-pusher", mapOf("data" to """{"nativeViewId":"p1"}"""), Widget()) is LivePusherEmbeddedClient)
    }

    @Test
    fun webRtcVideoIsInsertedMovedAndRemovedWithTheHostsView() = onScreen { screen, page ->
        configure(screen, "customEventHandlerClass", TestWebRtc::class.java.name)
        val webView = page.pageCore.pageWebView.innerView as WebView
        // The bridge is the page WebView's JS interface. Each rtc call sends an event with a new
        // callback id, starting at 501, idles, and returns the last script the page evaluated.
        val bridge = shadowOf(webView).getJavascriptInterface(WebViewEngine.JS_INTERFACE_NAME) as JsBridgeInterface
        var id = 500
        fun rtc(event: String, params: JSONObject): String {
            bridge.invokeHandler(event, params.toString(), ++id)
            screen.idle()
            return shadowOf(webView).lastEvaluatedJavascript!!
        }
        // Builds a 100 x 50 position at the given left and top 0.
        val at = { left: Int -> JSONObject().put("position", JSONObject().put("width", 100).put("height", 50).put("left", left).put("top", 0)) }

        assertTrue(rtc("insertWebRTCVideo", at(10)).contains("insertWebRTCVideo:ok"))
        val view = rtcView!!
        // The container is the rtc view's parent. It stays visible while a video is inserted, and
        // after removal it is GONE with the view detached.
        val container = view.parent as View
        assertEquals(View.VISIBLE, container.visibility)
        val density = screen.activity.resources.displayMetrics.density
        // left is placed as a margin of left times density, truncated. At density 2, left 10 gives
        // 20 px, and the later update to 30 gives 60 px.
        assertEquals((10 * density).toInt(), (view.layoutParams as android.widget.FrameLayout.LayoutParams).leftMargin)

        assertTrue(rtc("updateWebRTCVideo", at(30)).contains("updateWebRTCVideo:ok"))
        assertEquals((30 * density).toInt(), (view.layoutParams as android.widget.FrameLayout.LayoutParams).leftMargin)

        assertTrue(rtc("removeWebRTCVideo", at(30)).contains("removeWebRTCVideo:ok"))
        assertNull(view.parent)
        assertEquals(View.GONE, container.visibility)
    }
}
