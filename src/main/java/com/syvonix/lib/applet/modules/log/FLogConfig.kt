/*
 * Mutable settings passed to IFLog's init and updateConfig. By default logging is off, console
 * printing is on, the level is LEVEL_NONE and the maximum alive time is zero.
 */
package com.syvonix.lib.applet.modules.log

import com.syvonix.xlog.XLogLevel

/**
 * 本地日志配置
 */
class FLogConfig {
    var appId: String? = null
    var logPath: String? = null
    var enableLog: Boolean = false
    /**
     * 是否在控制台打印日志
     */
    var enableXLogConsole: Boolean = true
    /**
     * 日志缓存最大保存时间（秒）
     */
    var logMaxAliveSec: Long = 0
    /**
     * 日志等级
     */
    var logLevel: XLogLevel = XLogLevel.LEVEL_NONE
}
