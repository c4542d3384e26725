/*
 * Sends the page's keyboard and native input calls to the TextEditorManager of the page on top of
 * the host's page stack. Every call is checked in the same order: find the page, then hand the
 * parameters on as JSON text with the caller's callback id. Only a hideKeyboard call is answered
 * here; each other name is passed to one manager method, which answers the page itself.
 */
package com.syvonix.lib.applet.input

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The page's calls for its native inputs and textareas, handed with their callback id to the
 * calling page's TextEditorManager, which answers the page itself.
 */
internal class TextEditorApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Each of these nine names has its own branch in invoke below, so a name added here needs a
     * branch there.
     */
    override fun apis(): Array<String> = arrayOf(
        "showKeyboard", "textarea_showKeyboard", "updateInput", "textarea_updateInput",
        "updateNativeInput", "updateNativeTextArea", "removeNativeInput", "removeNativeTextArea",
        "hideKeyboard"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The page is the top of the stack when the call runs; a null stack and an empty stack
        // both end in the failure below.
        val page = host.pageStack?.getTopPage()?.pageCore
        if (page == null) {
            // The message carries the event name, for example "updateInput:fail no page".
            callback.onFail(JSONObject().put("errMsg", "$event:fail no page"))
            return
        }
        val manager = page.textEditorManager
        val params = param.toString()
        // The id is null when the callback carries no event, and it is passed on as it is.
        val callbackId = callback.event?.callbackId
        when (event) {
            "showKeyboard" -> manager.publishEvent(params, callbackId)
            "textarea_showKeyboard" -> manager.sendToView(params, callbackId)
            "updateInput" -> manager.evaluateScript(params, callbackId)
            "textarea_updateInput" -> manager.callbackResult(params, callbackId)
            "updateNativeInput" -> manager.dispatchEvent(params, callbackId)
            "updateNativeTextArea" -> manager.notifyWebView(params, callbackId)
            "removeNativeInput" -> manager.invokeHandler(params, callbackId)
            "removeNativeTextArea" -> manager.reportResult(params, callbackId)
            "hideKeyboard" -> {
                manager.hideKeyboard()
                // The answer goes through the page by callback id, not through callback.
                page.invokeCallback(callbackId, apiOkString(event))
            }
        }
    }
}
