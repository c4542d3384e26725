/*
 * Log calls reach the IFLog only once init or updateConfig has turned logging on. init calls init
 * on whichever implementation is installed at that moment, and logging stays off if that call
 * returns false. An implementation set with setLog after init is never passed to init. While
 * logging is off, v, d and i drop their messages, and w and e fall back to android.util.Log.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.util.Log
import com.syvonix.xlog.XLogLevel

/**
 * The SDK's log: writes through an [IFLog] (the default [FLogImpl]) when logging is on and the
 * level lets the message through. Errors and warnings always reach the console.
 */
object FLog {

    private var log: IFLog = FLogImpl()

    @JvmStatic
    var isEnableLog: Boolean = false
        private set

    @JvmStatic
    var logLevel: XLogLevel = XLogLevel.LEVEL_VERBOSE
        private set

    @JvmStatic
    fun setLog(impl: IFLog) {
        log = impl
    }

    @JvmStatic
    fun init(context: Context, config: FLogConfig) {
        isEnableLog = config.enableLog && log.init(context, config)
        logLevel = config.logLevel
    }

    @JvmStatic
    fun updateConfig(context: Context, config: FLogConfig) {
        // Unlike init, this turns logging on from the config alone, without asking the
        // implementation whether it started.
        isEnableLog = config.enableLog
        logLevel = config.logLevel
        log.updateConfig(context, config)
    }

    private fun allows(level: XLogLevel) = isEnableLog && level >= logLevel

    /**
     * With a throwable, its stack trace follows the message on a new line, and a null message
     * becomes empty text.
     */
    private fun withThrowable(msg: String?, t: Throwable?): String? =
        if (t == null) msg else "${msg.orEmpty()}\n${Log.getStackTraceString(t)}"

    @JvmStatic
    @JvmOverloads
    fun v(tag: String, msg: String?, t: Throwable? = null) {
        if (allows(XLogLevel.LEVEL_VERBOSE)) log.v(tag, withThrowable(msg, t))
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String?, t: Throwable? = null) {
        if (allows(XLogLevel.LEVEL_DEBUG)) log.d(tag, withThrowable(msg, t))
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, msg: String?, t: Throwable? = null) {
        if (allows(XLogLevel.LEVEL_INFO)) log.i(tag, withThrowable(msg, t))
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String?, t: Throwable? = null) {
        if (allows(XLogLevel.LEVEL_WARNING)) log.w(tag, withThrowable(msg, t)) else Log.w(tag, withThrowable(msg, t).orEmpty())
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String?, t: Throwable? = null) {
        if (allows(XLogLevel.LEVEL_ERROR)) log.e(tag, withThrowable(msg, t)) else Log.e(tag, withThrowable(msg, t).orEmpty())
    }
}
