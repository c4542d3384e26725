/*
 * Supplies empty default bodies for every IJSBridge method except getBridgeTag, so a subclass
 * overrides only the events it handles and must still supply its own tag.
 */
package com.syvonix.lib.applet.jsbridge

import org.json.JSONException

/**
 * <code>JSBridge</code> 抽象实现
 *
 * 便于子类按需实现，不必实现所有的方法
 */
internal abstract class AbstractJSBridge : IJSBridge {

    @Throws(JSONException::class)
    override fun handleSync(event: String?, params: String?): String? {
        // A null result makes JsBridgeInterface.invokeHandler treat the call as asynchronous and
        // post invokeCallback, which does nothing here unless overridden.
        return null
    }

    override fun handleAsync(event: String?, params: String?, callbackId: String) {
    }

    override fun publishEvent(event: String?, params: String?) {
    }

    override fun invokeCallback(event: String?, params: String?, callbackId: String) {
    }

    override fun notifyPage(event: String?, params: String?) {
    }

    override fun notifyWeb(event: String?, params: String?, viewId: String?) {
    }

    override fun notifyService(event: String?, params: String?, viewId: String?) {
    }
}
