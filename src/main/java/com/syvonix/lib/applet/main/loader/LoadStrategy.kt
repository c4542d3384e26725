package com.syvonix.lib.applet.main.loader

/**
 * How an applet is loaded: from the cache or a plain download, through the crypt (manager) path,
 * on retry or restart.
 */
interface LoadStrategy {
    fun startNormalLoad()
    fun startAutoLoad()
    fun startCryptLoad()
    fun retryCryptLoad()
    fun resumeNormalLoad()
    fun restartNormalLoad()
    fun restartCryptLoad()
    fun resetLoad()
    fun reset()
}
