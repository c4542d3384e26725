/*
 * Abstraction for running a raw JavaScript string, with an optional result callback.
 */
package com.syvonix.lib.applet.jsbridge

import android.webkit.ValueCallback

interface IJSExecutor {

    /**
     * 执行自定义的 JavaScript 代码
     */
    fun executeJavaScript(script: String?, valueCallback: ValueCallback<String>? = null)
}
