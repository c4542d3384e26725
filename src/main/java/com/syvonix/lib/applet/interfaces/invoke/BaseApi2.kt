/*
 * Base for handlers that parse the raw parameter string once into a typed value, then pass that
 * value to overridable sync and async hooks; subclasses only supply parseParams.
 */
package com.syvonix.lib.applet.interfaces.invoke

import com.syvonix.lib.applet.interfaces.ICallback

abstract class BaseApi2<T> : ApiInvoker {

    abstract fun parseParams(params: String): T?

    open fun invokeSyncWithData(event: String, data: T?): String? {
        // Returning null means there is no synchronous result.
        return null
    }

    open fun invokeAsyncWithData(event: String, data: T?, callback: ICallback) {
        val message = "onInvokeAsync NOT implemented, You can see this error when onInvokeSync returned null for $event event"
        TODO(message)
    }

    final override fun invokeSync(event: String, params: String): String? {
        // Parsing runs before the hook, and any parse exception reaches the caller.
        return invokeSyncWithData(event, parseParams(params))
    }

    final override fun invokeAsync(event: String, params: String, callback: ICallback) {
        invokeAsyncWithData(event, parseParams(params), callback)
    }

}
