/*
 * Checks the page canvas APIs by sending events straight to a WebApisManager built for one page
 * pushed onto the host's page stack. onPage creates the screen, host, dispatcher and page, then
 * runs the test block with a Page wrapper. It always closes the screen afterwards and swallows any
 * error from closing. Page.call sends an asynchronous event, idles the screen, and takes the
 * answer from the callback or else from the page WebView's last script. callSync runs a
 * synchronous event on a worker thread while pumping the main looper. The drawing tests read
 * pixels back through getImageData to see what was painted.
 */
package com.syvonix.lib.applet.api.canvas

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import android.view.View
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.canvas.text.FontDelegate
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.testing.AppletScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.Executors

/**
 * The page canvas APIs, sent as the page's JS bridge hands them to the page dispatcher
 * (WebApisManager). No page is loaded by the applet screen yet, so each test puts one page on the
 * host's page stack, built as the host builds its pages.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the canvases' pixels are read back
class CanvasApiTest {

    private class Page(val screen: AppletScreen, val page: AppPage, val apis: WebApisManager) {
        /**
         * Written by the dispatcher's callback; reset before each call so an answer from an
         * earlier call is not returned again.
         */
        var answer: String? = null

        fun call(event: String, params: JSONObject): String? {
            answer = null
            apis.handleEvent(Event(event, params.toString(), "1")) { answer = it }
            screen.idle()
            // insert/update/removeCanvas answer on the page WebView themselves.
            val webView = page.pageCore.pageWebView.getWebView() as android.webkit.WebView
            // When no callback fired, the result is whatever script ran last on the page WebView,
            // so a call that evaluates nothing returns the previous call's script.
            return answer ?: shadowOf(webView).lastEvaluatedJavascript
        }

        /** A synchronous call, made off the main thread as the JS bridge thread makes it. */
        fun callSync(event: String, params: JSONObject): String {
            val future = Executors.newSingleThreadExecutor().submit<String> {
                apis.handleSyncEvent(Event(event, params.toString()))
            }
            // The main looper is pumped while the worker runs, so any work the handler posts to
            // the main thread can finish before future.get() returns.
            while (!future.isDone) shadowOf(Looper.getMainLooper()).idle()
            return future.get()
        }

        /**
         * Canvas views carry their canvasId as the view tag; if no view matches, returning the
         * null result as a non-null View throws.
         */
        fun canvasView(id: String): View = page.findViewWithTag(id)
    }

    private fun onPage(block: (Page) -> Unit) {
        val screen = AppletScreen()
        try {
            val host = screen.activity.getHost() as AppHost
            val apis = WebApisManager(host)
            val page = AppPage(screen.activity, host, "pages/index/index", apis, host.appletController.getService(), "appLaunch")
            // The page goes on the stack first; showing it then needs the host layout's capsule,
            // which the screen does not load yet.
            runCatching { host.pageStack.pushPage(page) }
            // Whatever pushPage threw, the page must already be the current page for the test to
            // go on.
            assertEquals(page, host.pageStack.currentPage)
            // Lets work posted during the push run before the test block starts.
            screen.idle()
            block(Page(screen, page, apis))
        } finally {
            // Closing trips on AppHost.capsuleView while no page layout is loaded (the screen's
            // part, not the canvas's); it must not hide this test's result.
            runCatching { screen.close() }
        }
    }

    /**
     * Inserts a 100x50 dp canvas at (10, 20); newCanvas picks which drawing stack backs it, and
     * the tests cover both stacks.
     */
    private fun insert(page: Page, id: String, newCanvas: Boolean) = page.call("insertCanvas", JSONObject()
        .put("canvasId", id).put("isNewCanvasSupported", newCanvas)
        .put("position", JSONObject().put("left", 10).put("top", 20).put("width", 100).put("height", 50)))

    /**
     * Wraps an action list for drawCanvas with reserve false; the drawImage test relies on each
     * such batch replacing the previous one.
     */
    private fun batch(id: String, actions: JSONArray) =
        JSONObject().put("canvasId", id).put("actions", actions).put("reserve", false)

    /** The RGBA bytes getImageData answers for the 1x1 region at (x, y). */
    private fun pixel(page: Page, id: String, x: Int, y: Int): List<Int> {
        val answer = JSONObject(page.callSync("canvasMethod", JSONObject().put("canvasId", id)
            .put("method", "getImageData").put("x", x).put("y", y).put("width", 1).put("height", 1)))
        assertEquals(answer.toString(), "canvasMethod:ok", answer.getString("errMsg"))
        val bytes = Base64.decode(answer.getJSONObject("data").getString("data"), Base64.DEFAULT)
        // The first four decoded bytes are R, G, B and A, each masked with 0xff so a signed byte
        // of -1 reads as 255.
        return bytes.take(4).map { it.toInt() and 0xff }
    }

    @Test
    fun insertCanvasPlacesTheViewAtItsDpSize() = onPage { page ->
        assertTrue(insert(page, "c1", false)!!.contains("insertCanvas:ok"))
        val view = page.canvasView("c1")
        val context = page.screen.activity
        // Both sizes come from the dp values passed to insert (100 and 50), converted to pixels
        // for the activity's density.
        assertEquals(100.dp2pixels(context), view.layoutParams.width)
        assertEquals(50.dp2pixels(context), view.layoutParams.height)
    }

    @Test
    fun drawCanvasOnTheOldStackFillsTheRect() = onPage { page ->
        insert(page, "old", false)
        // The old stack takes the fill as a mode name plus an RGBA array, and it draws the rect as
        // a step inside fillPath.
        val actions = JSONArray()
            .put(JSONObject().put("method", "setFillStyle").put("data", JSONArray().put("normal").put(JSONArray("[255,0,0,255]"))))
            .put(JSONObject().put("method", "fillPath").put("data", JSONArray()
                .put(JSONObject().put("method", "rect").put("data", JSONArray("[0,0,20,20]")))))
        assertTrue(page.call("drawCanvas", batch("old", actions))!!.contains("drawCanvas:ok"))
        // The 20x20 rect at the origin covers (5, 5), which reads opaque red; (40, 40) lies
        // outside it and keeps alpha 0.
        assertEquals(listOf(255, 0, 0, 255), pixel(page, "old", 5, 5))
        assertEquals(0, pixel(page, "old", 40, 40)[3])
    }

    @Test
    fun drawCanvasOnTheNewStackFillsTheRect() = onPage { page ->
        insert(page, "new", true)
        // The new stack takes a CSS-style color string and a direct fillRect; #00ff00 reads back
        // as opaque green at (5, 5).
        val actions = JSONArray()
            .put(JSONObject().put("method", "setFillStyle").put("data", JSONArray().put("#00ff00")))
            .put(JSONObject().put("method", "fillRect").put("data", JSONArray("[0,0,20,20]")))
        assertTrue(page.call("drawCanvas", batch("new", actions))!!.contains("drawCanvas:ok"))
        assertEquals(listOf(0, 255, 0, 255), pixel(page, "new", 5, 5))
    }

    @Test
    fun canvasToTempFilePathWritesAPng() = onPage { page ->
        insert(page, "c2", false)
        val answer = JSONObject(page.call("canvasToTempFilePath", JSONObject().put("canvasId", "c2")))
        assertEquals("canvasToTempFilePath:ok", answer.getString("errMsg"))
        val host = page.screen.activity.getHost()
        val dir = AppletTempDirProvider.createByAppConfig(page.screen.activity, host.appConfig).getDirForWrite()
        val file = File(dir, answer.getString("tempFilePath").removePrefix("finfile://"))
        val bytes = file.readBytes()
        // Bytes 1 to 3 of the PNG signature are the ASCII letters PNG.
        assertEquals("PNG", String(bytes, 1, 3))
        // The PNG header's width: the whole canvas, 100 dp.
        assertEquals(100.dp2pixels(page.screen.activity), pngWidth(bytes))

        // After setSize the canvas has other logical units; the default region is still all of it.
        page.call("drawCanvas", batch("c2", JSONArray().put(JSONObject().put("method", "setSize").put("data", JSONArray("[200,100]")))))
        // After setSize(200, 100) the exported width is still 100 dp in pixels, so the export
        // follows the view's size rather than the logical units.
        val resized = JSONObject(page.call("canvasToTempFilePath", JSONObject().put("canvasId", "c2")))
        assertEquals(100.dp2pixels(page.screen.activity), pngWidth(File(dir, resized.getString("tempFilePath").removePrefix("finfile://")).readBytes()))
    }

    /**
     * Reads the big-endian width field of the IHDR chunk, which starts at byte 16 after the 8-byte
     * signature, the 4-byte length and the 4-byte type.
     */
    private fun pngWidth(bytes: ByteArray) = java.nio.ByteBuffer.wrap(bytes, 16, 4).int

    @Test
    fun drawImageDrawnAgainStillShowsTheImage() = onPage { page ->
        val host = page.screen.activity.getHost()
        val dir = AppletTempDirProvider.createByAppConfig(page.screen.activity, host.appConfig).getDirForWrite()
        File(dir, "tmp_red.png").outputStream().use {
            Bitmap.createBitmap(IntArray(100) { Color.RED }, 10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        insert(page, "img", false)
        val actions = JSONArray().put(JSONObject().put("method", "drawImage").put("data", JSONArray().put("finfile://tmp_red.png").put(0).put(0)))
        // The second batch replaces the first, whose step recycles its bitmap.
        repeat(2) {
            page.call("drawCanvas", batch("img", actions))
            assertEquals(listOf(255, 0, 0, 255), pixel(page, "img", 5, 5))
        }
    }

    @Test
    fun setLineDashOnTheNewStackDashesTheStroke() = onPage { page ->
        insert(page, "dash", true)
        // Draws a 6-wide green stroke along y=10 from x=0 to x=100 with a dash pattern of 20 on
        // and 20 off, starting at offset 0.
        val actions = JSONArray()
            .put(JSONObject().put("method", "setStrokeStyle").put("data", JSONArray().put("#00ff00")))
            .put(JSONObject().put("method", "setLineWidth").put("data", JSONArray().put(6)))
            .put(JSONObject().put("method", "setLineDash").put("data", JSONArray().put(JSONArray("[20,20]")).put(0)))
            .put(JSONObject().put("method", "beginPath").put("data", JSONArray()))
            .put(JSONObject().put("method", "moveTo").put("data", JSONArray("[0,10]")))
            .put(JSONObject().put("method", "lineTo").put("data", JSONArray("[100,10]")))
            .put(JSONObject().put("method", "stroke").put("data", JSONArray()))
        page.call("drawCanvas", batch("dash", actions))
        // x=10 lies in the first dash and reads green; x=30 lies in the first gap and stays
        // transparent.
        assertEquals(listOf(0, 255, 0, 255), pixel(page, "dash", 10, 10))
        assertEquals(0, pixel(page, "dash", 30, 10)[3])
    }

    @Test
    fun getImageDataWithoutWidthFails() = onPage { page ->
        insert(page, "c3", false)
        // The request carries a height but no width, and it must fail with exactly this message.
        val answer = JSONObject(page.callSync("canvasMethod", JSONObject().put("canvasId", "c3")
            .put("method", "getImageData").put("height", 1)))
        assertEquals("canvasMethod:fail getImageData - No width or height", answer.getString("errMsg"))
    }

    @Test
    fun aNumericFontWeightKeepsTheWeightAndItalic() {
        // Parses a CSS-like font shorthand and builds the typeface without any screen; both the
        // italic style and the numeric weight 700 must survive.
        val typeface = FontDelegate.parse("italic 700 20px sans-serif").createTypeface(RuntimeEnvironment.getApplication())
        assertTrue(typeface.isItalic)
        assertEquals(700, typeface.weight)
    }
}
