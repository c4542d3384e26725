/*
 * Wraps a preload status text as a JSON object under the key msg and posts it to the service JS
 * bridge as an onPreloadSubpackages event.
 */
package com.syvonix.lib.applet.packages

import org.json.JSONObject

internal class SubpackagePreloadNotifier(private val packageManager: PackageManager) {

    fun sendPreloadMessage(msg: String) {
        packageManager.sdkManager.sendToServiceJSBridge("onPreloadSubpackages", JSONObject().put("msg", msg).toString(), 0, null)
    }
}
