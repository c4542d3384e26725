/*
 * Exercises the privacy page and FinAppClient's applet calls against a local store server started
 * fresh for each test. Calls that answer on other threads are awaited with waitFor, which
 * alternates main-looper idling with short real sleeps until a condition holds. Most tests call
 * FinAppInitTools.initFinSDK first. The start test instead clears the SDK's init flag to compare a
 * start before init with one after it. Results are captured in local variables or Outcome objects
 * and compared with what the server's data files hold.
 */
package com.syvonix.applet_wrapper

import android.os.Looper
import android.webkit.WebView
import android.widget.ImageButton
import com.syvonix.applet_wrapper.tool.FinAppInitTools
import com.syvonix.applet_wrapper.ui.activity.PrivacyPageActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.testing.Outcome
import com.syvonix.stubs.server.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The privacy page, the SDK's start guard and FinAppManager's store calls, with the store server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StoreServer

    @Before
    fun startServer() {
        // Port 0 lets the server take any free port, so its actual URL is published as the
        // applet.store.server system property before every test.
        server = StoreServer.start(0, File("stubs/server/data"))
        System.setProperty("applet.store.server", server.url)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Polls at most 100 rounds; each advances the main looper by 50 ms of virtual time and sleeps
     * 20 ms of real time so background threads can deliver. It returns early once done() is true,
     * and after 100 rounds it returns silently, leaving the caller's assertion to fail.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * The link is passed in the "privacy_url" extra; an empty string means no link.
     */
    private fun privacyPage(url: String) = Robolectric.buildActivity(
        PrivacyPageActivity::class.java,
        android.content.Intent(app, PrivacyPageActivity::class.java).putExtra("privacy_url", url)
    ).setup().get()

    @Test
    fun privacyPageLoadsTheGivenLinkBlocksOtherSchemesAndBackCloses() {
        val page = privacyPage("https://example.org/privacy")
        val webView = page.findViewById<WebView>(R.id.wv)
        // A given link is loaded exactly as passed.
        assertEquals("https://example.org/privacy", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        // The page's client blocks a non-web scheme (returns true) but lets about:blank load in
        // the view (returns false).
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"))
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"))
        page.findViewById<ImageButton>(R.id.ibBack).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun privacyPageWithoutLinkShowsTheStoresPrivacyContent() {
        FinAppInitTools.initFinSDK(app)
        // Without a link the page loads the store's privacy content through loadDataWithBaseURL
        // once the store answers, so the test waits for that call.
        val webView = privacyPage("").findViewById<WebView>(R.id.wv)
        waitFor { shadowOf(webView).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Privacy guide"))
    }

    @Test
    fun startBeforeInitIsRefusedAndAfterInitTheLicenceRefuses() {
        // Clears FinAppClient's private initSuccess flag by reflection, so the first start meets
        // an SDK that counts as not initialised.
        FinAppClient::class.java.getDeclaredField("initSuccess").apply { isAccessible = true }.setBoolean(FinAppClient, false)
        val codes = mutableListOf<Int>()
        val callback = object : FinCallback<String> {
            override fun onSuccess(result: String) {}
            override fun onError(code: Int, message: String) { codes.add(code) }
            override fun onProgress(progress: Int, message: String) {}
        }
        // The same request and callback serve both starts, so the codes list records them in call
        // order.
        val request = IFinAppletRequest.fromAppId("https://api.finclip.com", "YOUR_APPLET_ID")
        FinAppClient.appletApiManager.startApplet(app, request, callback)
        FinAppInitTools.initFinSDK(app)
        FinAppClient.appletApiManager.startApplet(app, request, callback)
        waitFor { codes.size == 2 }
        // The first code comes from the start before init and the second from the start after
        // initFinSDK.
        assertEquals(listOf(11012, 11002), codes)
    }

    @Test
    fun bindAppletsComeFromTheStore() {
        FinAppInitTools.initFinSDK(app)
        var result: FetchBindAppletResponse? = null
        FinAppClient.finAppManager!!.getBindApplets(FetchBindAppletRequest("https://api.finclip.com", "tools"),
            object : FinCallback<FetchBindAppletResponse> {
                override fun onSuccess(r: FetchBindAppletResponse?) { result = r }
                override fun onError(code: Int, error: String?) {}
                override fun onProgress(status: Int, info: String?) {}
            })
        waitFor { result != null }
        // single() fails unless the store answers with exactly one bound applet.
        assertEquals("Sample applet", result!!.items.single().name)
    }

    @Test
    fun searchAndWxQrCodeGiveTheStoresAnswer() {
        FinAppInitTools.initFinSDK(app)
        val manager = FinAppClient.finAppManager!!
        // The Outcome is passed as the callback, and await() hands back the response it received.
        val found = Outcome<SearchAppletResponse>()
        manager.searchApplets(SearchAppletRequest("https://api.finclip.com", "Sample"), found)
        assertEquals(listOf("YOUR_APPLET_ID" to "Sample applet"), found.await().result!!.list.map { it.appId to it.name })
        var parsed: ParsedAppletInfo? = null
        // FinSimpleCallback needs only onSuccess overridden; an error would leave parsed null and
        // waitFor would run out.
        manager.parseAppletInfoFromWXQrCode("https://example.invalid/q/sample", "https://api.finclip.com",
            object : FinSimpleCallback<ParsedAppletInfo>() {
                override fun onSuccess(result: ParsedAppletInfo?) { parsed = result }
            })
        waitFor { parsed != null }
        assertEquals(ParsedAppletInfo("YOUR_APPLET_ID", "pages/index/index", ""), parsed)
    }

    @Test
    fun favouriteAppletsOfAHostWithoutUserAreRefused() {
        FinAppInitTools.initFinSDK(app)
        val outcome = Outcome<FavoriteAppletListResp>()
        FinAppClient.finAppManager!!.getFavoriteApplets(FavoriteAppletListRequest("https://api.finclip.com"), outcome)
        // Without a user set for the host, the store call comes back with an error code instead of
        // a list.
        assertEquals(9002, outcome.await().code)
    }
}
