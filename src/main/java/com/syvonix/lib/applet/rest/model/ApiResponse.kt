package com.syvonix.lib.applet.rest.model

/**
 * Envelope of every store API answer: the server's result code and message, the data, and the
 * applet's hashcode when the answer carries one.
 */
data class ApiResponse<T>(
    val errcode: String?,
    val errMsg: String?,
    val data: T?,
    val hashcode: String?
) {
    fun isOk(): Boolean = errcode == "OK"
}
