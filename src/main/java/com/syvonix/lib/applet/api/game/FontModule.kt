/*
 * Serves two synchronous game APIs: loadFontSync resolves a script path to a font file and loads
 * it through the GameManager, and getTextLineHeight is handed to TextLineHeightHandler. The API
 * map is built once, at construction.
 */
package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import com.syvonix.lib.applet.interfaces.invoke.ApiInvoker
import com.syvonix.lib.applet.interfaces.invoke.JsonApi
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.HostMessenger
import org.json.JSONObject

class FontModule(private val host: Host) : AbstractGameModule(host.activity as FinAppHomeActivity) {

    private val apiMap: Map<String, ApiInvoker> = mapOf(
        "loadFontSync" to createFontLoadHandler(),
        "getTextLineHeight" to createTextLineHeightHandler()
    )

    override fun getApis(): Map<String, ApiInvoker> {
        return apiMap
    }

    private fun createTextLineHeightHandler(): JsonApi {
        return TextLineHeightHandler()
    }

    private fun createFontLoadHandler(): JsonApi =
        object : JsonApi() {
            override fun invokeSyncWithData(event: String, data: JSONObject?): String {
                val path = data?.optString("path") ?: return apiFailString(event, "path not found")
                // The file comes from the app config's pending sources unless AppletCacheStore's
                // flag is set for this app ID, in which case HostMessenger's lookup replaces it.
                var file = host.appConfig.getMiniAppSourcePendingFile(activity, path)
                if (AppletCacheStore.isFlagSet(host.appId)) {
                    file = HostMessenger.getSourceFile(host, path)
                }
                return if (file.exists()) {
                    // The font family name from loadFont goes back in "data" so the script can
                    // refer to the loaded font.
                    val fontFamily = gameManager.loadFont(file)
                    apiOk(event).put("data", fontFamily).toString()
                } else {
                    apiFailString(event, "Font file not exists")
                }
            }
        }

}
