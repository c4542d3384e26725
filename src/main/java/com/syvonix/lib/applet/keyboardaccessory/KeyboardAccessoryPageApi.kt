/*
 * Every call acts on the page currently on top of the host's page stack. Insert, update and remove
 * pass the callback id to the manager, which answers later. Show, hide and max-height answer at
 * once through page.invokeCallback with a JSON string.
 */
package com.syvonix.lib.applet.keyboardaccessory

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The page's calls for the keyboard-accessory strips, handed with their callback id to the
 * calling page's KeyboardAccessoryManager: insert (shown at once for a duration > 0), update,
 * remove, a temporary show or hide of the strip of an inputId, and the tallest visible strip.
 */
internal class KeyboardAccessoryPageApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> = arrayOf(
        "insertKeyboardAccessory", "updateKeyboardAccessory", "removeKeyboardAccessory",
        "showKeyboardAccessory", "hideKeyboardAccessory", "getKeyboardAccessoryMaxHeight"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val page = host.pageStack?.getTopPage()?.pageCore
        // This is the only path that answers through the ICallback itself, because there is no
        // page to call back.
        if (page == null) {
            callback.onFail(JSONObject().put("errMsg", "$event:fail no page"))
            return
        }
        val manager = page.keyboardAccessoryManager
        // A null callback id is passed on unchanged.
        val callbackId = callback.event?.callbackId
        val params = param.toString()
        // optInt and optLong give 0 when a key is missing, so a missing duration or inputId means
        // 0. Only names listed in apis() are expected here.
        when (event) {
            "insertKeyboardAccessory" -> manager.insertKeyboardAccessory(param.optInt("duration"), params, callbackId)
            "updateKeyboardAccessory" -> manager.updateKeyboardAccessory(params, callbackId)
            "removeKeyboardAccessory" -> manager.removeKeyboardAccessory(params, callbackId)
            "showKeyboardAccessory" -> page.invokeCallback(callbackId,
                if (manager.showKeyboardAccessory(param.optLong("inputId"), param.optInt("duration"))) apiOkString(event)
                else apiFailString(event, "The keyboard-accessory was not shown"))
            "hideKeyboardAccessory" -> {
                // Hide always reports success, whereas show reports a failure when the manager
                // returns false.
                manager.hideKeyboardAccessory(param.optLong("inputId"))
                page.invokeCallback(callbackId, apiOkString(event))
            }
            "getKeyboardAccessoryMaxHeight" ->
                page.invokeCallback(callbackId, apiOk(event).put("height", manager.getMaxVisibleHeight()).toString())
        }
    }
}
