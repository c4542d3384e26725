/*
 * Opens two simple screens with Robolectric and reads their views. The about screen gets its
 * applet info as JSON in an intent extra and fills in the name, a formatted version and the
 * localized type text. The web screen gets a URL and a title as extras, loads the URL, and then
 * shows any title its WebChromeClient receives later.
 */
package com.syvonix.lib.applet.modules.about

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutAndWebViewScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aboutScreenShowsNameVersionAndType() {
        // The trial type is expected to appear as its own localized string, with the type view
        // made visible.
        val info = FinAppInfo().apply { appTitle = "Demo Applet"; appVersion = "1.2.0"; appType = "trial" }
        // The info travels as JSON text made by gSon, so the screen must parse it back from the
        // extra.
        val intent = Intent(app, AboutAppletActivity::class.java).putExtra(AboutAppletActivity.EXTRA_FIN_APP_INFO, gSon.toJson(info))
        val about = Robolectric.buildActivity(AboutAppletActivity::class.java, intent).setup().get()
        assertEquals("Demo Applet", about.findViewById<TextView>(R.id.finTvAboutName).text.toString())
        // The version is formatted into a resource string, so the expected text uses the same
        // format around 1.2.0.
        assertEquals(about.getString(R.string.fin_applet_about_version, "1.2.0"), about.findViewById<TextView>(R.id.finTvAboutVersion).text.toString())
        val type = about.findViewById<TextView>(R.id.finTvAboutType)
        assertEquals(about.getString(R.string.fin_applet_app_type_trial), type.text.toString())
        assertEquals(View.VISIBLE, type.visibility)
    }

    @Test
    fun webViewScreenOpensTheLinkUnderItsTitle() {
        val url = "https://example.org/help.html"
        val intent = Intent(app, WebViewActivity::class.java).putExtra(WebViewActivity.EXTRA_URL, url).putExtra(WebViewActivity.EXTRA_TITLE, "Help")
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = screen.findViewById<WebView>(R.id.finWebView)
        val title = screen.findViewById<TextView>(R.id.finTvWebTitle)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals("Help", title.text.toString())
        // Calling the chrome client's onReceivedTitle directly plays the page reporting its title.
        // The title view must switch from the extra's Help to it.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Help centre")
        assertEquals("Help centre", title.text.toString())
    }
}
