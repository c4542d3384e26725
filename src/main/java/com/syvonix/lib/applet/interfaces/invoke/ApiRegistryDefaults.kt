/*
 * Holds the default bodies behind ApiRegistry as static functions that Java implementers can call
 * too. The lifecycle, new-intent and activity-result hooks are empty, and the remaining functions
 * resolve handlers from getApis().
 */
package com.syvonix.lib.applet.interfaces.invoke

import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

object ApiRegistryDefaults {
    @JvmStatic
    fun onStart(it: ApiRegistry) {

    }

    @JvmStatic
    fun onStop(it: ApiRegistry) {

    }

    @JvmStatic
    fun onPause(it: ApiRegistry) {

    }

    @JvmStatic
    fun onDestroy(it: ApiRegistry) {

    }

    @JvmStatic
    fun invokeSync(it: ApiRegistry, event: String, params: String): String? {
        // A missing event and a handler that returns null both give null, so the caller cannot
        // tell them apart.
        return it.getApis()[event]?.invokeSync(event, params)
    }

    @Deprecated("Do not use this, use IApiInner.invokeAsync(String, String, ICallback)",
            ReplaceWith("com.syvonix.lib.applet.interfaces.inner.IApiInner.invokeAsync")
    )
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun invokeAsyncJson(it: ApiRegistry, event: String?, params: JSONObject?, callback: ICallback?) {
        // Kept only to reject the old JSON-object entry point with the same message as
        // ApiRegistry.
        throw UnsupportedOperationException(
                "Do not use this, use IApiInner.invokeAsync(String, String, ICallback)"
        )
    }

    @JvmStatic
    fun invokeAsync(it: ApiRegistry, event: String, params: String, callback: ICallback) {
        // Unlike invokeSync, an unknown event raises ApiNotSupportedException instead of passing
        // silently.
        val apis = it.getApis()[event] ?: throw ApiNotSupportedException(event)
        apis.invokeAsync(event, params, callback)
    }

    @JvmStatic
    fun getApiNames(it: ApiRegistry): Array<String> {
        // The order follows the map's key iteration, for example insertion order for a
        // LinkedHashMap.
        return it.getApis().keys.toTypedArray()
    }

    @JvmStatic
    fun onNewIntent(it: ApiRegistry, intent: Intent?) {

    }

    @JvmStatic
    fun onActivityResult(it: ApiRegistry, requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {

    }
}
