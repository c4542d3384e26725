/*
 * Forwards each native-view success or failure map to the wrapped ICallback as a JSONObject built
 * from that map, with no other change.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView

import org.json.JSONObject

class JsonCallbackWrapper(private val callback: ICallback) : INativeView.ICallback {
    override fun onSuccess(data: Map<String, *>) {
        callback.onSuccess(JSONObject(data))
    }

    override fun onFail(data: Map<String, *>) {
        callback.onFail(JSONObject(data))
    }
}
