/*
 * Defines the contract a JavaScript service engine offers: lifecycle control, script evaluation
 * and package injection, on top of bridge messaging in both directions.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.rest.model.Package

interface IJSEngine : IJSBridgeEventSender, IJSBridge {

    fun start()
    fun evaluateScript(scriptStr: String): String
    fun injectPackages(packages: List<Package>, onComplete: ValueCallback<String?>)
    fun pause()
    fun resume()
    fun destroy()
}
