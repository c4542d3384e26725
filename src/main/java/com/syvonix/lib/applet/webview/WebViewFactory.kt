/*
 * Builds the web view an applet page renders into: useTbs picks a TbsWebView or a WebKitWebView,
 * both built on a context from createCompatContext, and the new view's id is logged before it is
 * returned as an IWebView.
 */
package com.syvonix.lib.applet.webview

import android.content.Context
import android.content.res.Configuration
import android.os.Build

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.FLog

internal class WebViewFactory {

    companion object {
        fun createWebView(
            context: Context,
            useTbs: Boolean,
            finAppConfig: FinAppConfig,
            isX5MonkeyTest: Boolean
        ): IWebView {
            val view = if (useTbs) {
                val x5View = TbsWebView(createCompatContext(context), isX5MonkeyTest)
                FLog.d("WebViewFactory", "create TbsWebView:" + x5View.viewId)
                x5View
            } else {
                val kitWebView = WebKitWebView(createCompatContext(context), finAppConfig, isX5MonkeyTest)
                FLog.d("WebViewFactory", "create WebKitWebView:" + kitWebView.viewId)
                kitWebView
            }
            return view
        }

        private fun createCompatContext(context: Context): Context {
            // Only API 21 and 22 (the inclusive LOLLIPOP..LOLLIPOP_MR1 range) get a new context
            // built from an empty Configuration; every other level passes the caller's context
            // through unchanged.
            return if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1) {
                val configuration = Configuration()
                context.createConfigurationContext(configuration)
            } else {
                context
            }
        }
    }
}
