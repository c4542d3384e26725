package com.syvonix.lib.applet.utils

/**
 * The outcome of an operation that returns no value.
 */
interface ResultCallback {
    fun onSuccess()

    fun onFailure(msg: String?)
}
