/*
 * Routes the navigation events to a single AppletNavigateModuleHandler that is created for the
 * host on first use, and passes activity results on to it.
 */
package com.syvonix.lib.applet.api.manage

import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class NavigateApi(host: Host) : BaseApi(host.activity) {

    private val appletNavigateModuleHandler by lazy { AppletNavigateModuleHandler(host) }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An event not matched here gets no reply.
        when (event) {
            "navigateToMiniProgram" -> appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
            "navigateBackMiniProgram" -> appletNavigateModuleHandler.navigateBackMiniProgram(param, callback)
            "goToMiniProgram" -> appletNavigateModuleHandler.goToMiniProgram(param, callback)

            "exitMiniProgram" -> appletNavigateModuleHandler.exitMiniProgram(callback)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        // Results the screen hands to every API come without a callback: there is none to answer.
        callback?.let { appletNavigateModuleHandler.handleActivityResult(requestCode, resultCode, data, it) }
    }

    companion object {}

    /**
     * These are the same four events that invoke dispatches.
     */
    override fun apis(): Array<String> {
        return arrayOf(
                "navigateToMiniProgram",
                "navigateBackMiniProgram",
                "goToMiniProgram",
                "exitMiniProgram"
        )
    }
}
