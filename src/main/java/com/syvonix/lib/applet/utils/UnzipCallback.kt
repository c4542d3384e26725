package com.syvonix.lib.applet.utils

/**
 * Outcome of [JarClient.unzip]; exactly one of the two is called per extraction.
 */
interface UnzipCallback {
    fun onFailure(s: String)

    fun onSuccess()
}
