/*
 * Forwards invokeLivePusherTask to the top page's page core as a JSON string. A missing page
 * stack, top page or core leaves the call unanswered.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONObject

internal class LivePusherTaskApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf("invokeLivePusherTask")
    }

    override fun invoke(event: String?, param: JSONObject, callback: ICallback?) {
        host.pageStack?.getTopPage()?.pageCore?.handleLivePusherTask(param.toString(), callback)
    }
}
