/*
 * A logging contract with an init step, a config update, and one method per level from verbose to
 * error, each taking a tag and nullable content.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context

/**
 *  客户可自定义实现
 */
interface IFLog {

    /**
     * 初始化 日志
     */
    fun init(context: Context, fLogConfig: FLogConfig): Boolean

    fun updateConfig(context: Context, fLogConfig: FLogConfig)

    fun v(tag: String, content: String?)

    fun d(tag: String, content: String?)

    fun i(tag: String, content: String?)

    fun w(tag: String, content: String?)

    fun e(tag: String, content: String?)

}
