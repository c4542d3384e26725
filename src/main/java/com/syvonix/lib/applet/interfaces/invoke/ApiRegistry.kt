/*
 * Maps event names to ApiInvoker handlers and exposes them through the IApi contract, so an
 * implementer only has to supply getApis(). Name listing and both sync and async calls look up
 * handlers in that map by event name through ApiRegistryDefaults. Lifecycle hooks do nothing by
 * default. The JSON-based invoke path ends in invokeAsyncJson, which throws unless it is
 * overridden.
 */
package com.syvonix.lib.applet.interfaces.invoke

import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.IApi
import org.json.JSONObject

interface ApiRegistry : IApi {


    @Deprecated("Do not use this, use IApiInner.invokeAsync(String, String, ICallback)",
            ReplaceWith("com.syvonix.lib.applet.interfaces.inner.IApiInner.invokeAsync")
    )
    @Suppress("UNUSED_PARAMETER")
    fun invokeAsyncJson(event: String?, params: JSONObject?, callback: ICallback?) {
        // Every call through invoke(event, JSONObject, callback) lands here, so that path fails
        // unless an implementer overrides this method.
        throw UnsupportedOperationException("Do not use this, use IApiInner.invokeAsync(String, String, ICallback)")
    }

    /**
     * Keys are event names; this one map backs name listing and both invoke paths.
     */
    fun getApis(): Map<String, ApiInvoker>

    override fun apis(): Array<String> = getApiNames()

    @Suppress("DEPRECATION")
    override fun invoke(event: String, param: JSONObject, callback: ICallback) = invokeAsyncJson(event, param, callback)

    override fun onStart() = ApiRegistryDefaults.onStart(this)

    override fun onStop() = ApiRegistryDefaults.onStop(this)

    override fun onPause() = ApiRegistryDefaults.onPause(this)

    override fun onDestroy() = ApiRegistryDefaults.onDestroy(this)

    /**
     * Returns null when the event has no handler, instead of throwing as invokeAsync does.
     */
    fun invokeSync(event: String, params: String) = ApiRegistryDefaults.invokeSync(this, event, params)

    fun invokeAsync(event: String, params: String, callback: ICallback) = ApiRegistryDefaults.invokeAsync(this, event, params, callback)

    fun getApiNames(): Array<String> = ApiRegistryDefaults.getApiNames(this)

    override fun onNewIntent(intent: Intent?) = ApiRegistryDefaults.onNewIntent(this, intent)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) = ApiRegistryDefaults.onActivityResult(this, requestCode, resultCode, data, callback)

}
