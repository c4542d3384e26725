/*
 * The default IFLog, which writes straight to Android's Log at the matching level and ignores
 * FLogConfig: init always reports success and updateConfig does nothing.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.util.Log

/**
 * 默认扩展点实现
 */
class FLogImpl : IFLog {

    override fun init(context: Context, fLogConfig: FLogConfig): Boolean {
        return true
    }

    override fun updateConfig(context: Context, fLogConfig: FLogConfig) = Unit

    /**
     * Null or empty content is dropped, and the check also smart-casts content to a non-null
     * String for Log; each level below repeats this rule.
     */
    override fun v(tag: String, content: String?) {
        if (content.isNullOrEmpty()) return
        Log.v(tag, content)
    }

    override fun d(tag: String, content: String?) {
        if (content.isNullOrEmpty()) return
        Log.d(tag, content)
    }

    override fun i(tag: String, content: String?) {
        if (content.isNullOrEmpty()) return
        Log.i(tag, content)
    }

    override fun w(tag: String, content: String?) {
        if (content.isNullOrEmpty()) return
        Log.w(tag, content)
    }

    override fun e(tag: String, content: String?) {
        if (content.isNullOrEmpty()) return
        Log.e(tag, content)
    }

}
