/*
 * Checks the remote debugging flow and the setEnableDebug switch. The first test drives a
 * handshake whose steps must come in order. The service reports ready over the bridge. The
 * applet's socket opens. The server names a page in a page list, and that page's runtime socket
 * opens. A runtime message sent there comes back on the applet socket, and an invoke command sent
 * to the applet is answered on the service WebView. waitFor polls each step between idle() rounds
 * and fails with the name of the step that never came. The second test sets the debug flag on one
 * screen and expects the next screen to have a vConsole view.
 */
package com.syvonix.lib.applet.remotedebug

import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.page.view.vconsole.VConsoleView
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.stubs.debugserver.DebugServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Remote debugging through the debug server stand-in (stubs/server/src/.../debugserver), and the vConsole switch. */
@RunWith(RobolectricTestRunner::class)
class RemoteDebugTest {

    /**
     * The condition is checked before each idle(); each idle() advances the main looper 1 s in ten
     * 100 ms steps with short real sleeps, for at most 50 rounds.
     */
    private fun AppletScreen.waitFor(what: String, condition: () -> Boolean) {
        repeat(50) { if (condition()) return; idle() }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun remoteDebugAppletRelaysRuntimeMessagesAndRunsServerCommands() = DebugServer.start().use { debug ->
        AppletScreen(appType = "remoteDebug", apiServer = debug.url).use { screen ->
            try {
                // This is the same bridge object a page script reaches under
                // WebViewEngine.JS_INTERFACE_NAME.
                val bridge = shadowOf(screen.serviceWebView).getJavascriptInterface(WebViewEngine.JS_INTERFACE_NAME) as JsBridgeInterface
                // The applet socket is waited for only after the service reports ready.
                bridge.publishHandler("custom_event_serviceReady", "{}", "[]")
                // The server's socket name for the applet: "applet/" plus the screen's default app
                // id.
                val applet = "applet/YOUR_APPLET_ID"
                screen.waitFor("the applet socket") { debug.isOpen(applet) }

                // The server names a page; the applet finds it in the page list and opens its runtime socket.
                val page = debug.addPage("pages/index/index")
                // The title must equal the path the page was added under, or no runtime socket is
                // awaited for it.
                debug.send(applet, JSONObject().put("type", "pageList").put("title", "pages/index/index").toString())
                screen.waitFor("the runtime socket") { debug.isOpen("devtools/runtime/$page") }
                debug.send("devtools/runtime/$page", """{"method":"Runtime.consoleAPICalled","params":{"type":"log"}}""")
                screen.waitFor("the relayed message") { debug.getReceived(applet).isNotEmpty() }
                // single() also asserts that the relayed message is the only one the applet socket
                // has sent. It arrives wrapped in an event whose type is "runtime" and whose
                // content is the original message.
                val event = JSONObject(debug.getReceived(applet).single()).getJSONObject("event")
                assertEquals("runtime", event.getString("type"))
                assertEquals("Runtime.consoleAPICalled", event.getJSONObject("content").getString("method"))

                // A bridge call run for the server answers on the service like a page's call.
                debug.send(applet, """{"type":"invoke","event":"getNetworkType","params":"{}","callbackId":4242}""")
                screen.waitFor("the invoke answer") {
                    // orEmpty covers the null that comes back before any script was evaluated on
                    // the WebView.
                    shadowOf(screen.serviceWebView).lastEvaluatedJavascript.orEmpty().contains("4242")
                }

            } finally {
                // Runs even when an assertion or a wait fails, so the debug server started by the
                // applet is stopped before the screen closes.
                RemoteDebugManager.stopDebugServer()
            }
        }
    }

    @Test
    fun setEnableDebugTurnsTheConsoleOn() {
        // The first screen only sets the flag and is closed.
        AppletScreen().use { screen ->
            screen.call("setEnableDebug", JSONObject().put("enableDebug", true))
            screen.idle()
        }
        // A fresh screen in the same test: the console view must come from the flag set on the
        // earlier screen.
        AppletScreen().use { screen ->
            screen.call("initVConsole")
            screen.idle()
            // The cast fails if the view is of another type, and assertNotNull fails if there is
            // none.
            assertNotNull(screen.activity.getHost().getVConsoleManager().view as VConsoleView?)
        }
    }
}
