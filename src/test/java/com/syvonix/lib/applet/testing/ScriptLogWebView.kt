package com.syvonix.lib.applet.testing

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps every script the program evaluates on a WebView (ShadowWebView keeps only the last), and
 * refuses one from another thread than the UI thread, as a WebView does.
 */
@Implements(WebView::class)
class ScriptLogWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "a WebView method was called on ${Thread.currentThread().name}" }
        script?.let { scripts.add(it) }
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}
