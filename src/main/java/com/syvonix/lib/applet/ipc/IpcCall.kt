package com.syvonix.lib.applet.ipc

/**
 * The main process's record of one running applet: who it is (read from the applet's
 * [IFinAppCallback] when it registers) and the callback that reaches its process.
 */
class IpcCall(
    val appId: String,
    val codeId: String?,
    private val finStoreName: String?,
    private val frameworkVersion: String?,
    val callback: IFinAppCallback
) {
    fun getFinStoreName(): String? = finStoreName

    fun getFrameworkVersion(): String? = frameworkVersion
}
