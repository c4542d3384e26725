package com.syvonix.lib.applet.api.manage

import com.syvonix.lib.applet.api.AbsApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The service's page routes: navigateTo, redirectTo, switchTab and reLaunch open their {url},
 * navigateBack closes {delta} pages; each moves the applet screen's page stack with its name as
 * the open type.
 */
class PageNavigateApi(private val host: Host) : AbsApi() {

    override fun apis(): Array<String> = arrayOf("navigateTo", "redirectTo", "navigateBack", "switchTab", "reLaunch")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        if (event != "navigateBack" && url.isBlank()) {
            callback.onFail(apiFail(event, "invalid url"))
            return
        }
        if (host.pageStack?.navigate(event, url, param.optInt("delta", 1)) == true) callback.onSuccess(null) else callback.onFail()
    }
}
