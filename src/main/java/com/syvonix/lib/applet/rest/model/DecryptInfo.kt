package com.syvonix.lib.applet.rest.model

/**
 * A decrypted store answer: the uuid of the request it answers, and the data.
 */
data class DecryptInfo<T>(
    val uuid: String?,
    val data: T?
)
