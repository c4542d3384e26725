/*
 * Receives events from an embedded component: creation with its holder, content size changes,
 * errors with a code, content load and a success result.
 */
package com.syvonix.lib.applet.sdk.component

interface ComponentCallback {
    fun onComponentCreated(componentHolder: ComponentHolder?)

    fun onContentSizeChanged(width: Int, height: Int)

    fun onError(code: Int, error: String?)

    fun onContentLoaded()

    fun onSuccess(result: String?)
}
