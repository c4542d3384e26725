/*
 * A handler with no synchronous result that keeps the empty async default.
 */
package com.syvonix.lib.applet.interfaces.invoke

open class DefaultApi : ApiInvoker {
    override fun invokeSync(event: String, params: String): String? {
        return null
    }
}
