package com.syvonix.lib.applet.b.e

/**
 * 时间戳接口
 */
interface TimestampSource {

    /**
     * 获取时间戳
     */
    fun getTimestampUs(): Long
}
