/*
 * The failure fits the (Int, Int) error callback that the local unzip and framework-load steps
 * take, such as 11011 or 13013 with a message resource. Each call forwards the code and resource,
 * together with the start context fixed at construction, to the manager's start-failure handling.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest

/**
 * The failure of a local start, by error code and message resource: to the start callback and
 * the applet screen's error state.
 */
internal class LocalAppletStartErrorCallback(
    private val manager: FinAppManager,
    private val context: Context,
    private val from: Int,
    private val appId: String,
    private val sequence: Int,
    private val appType: String?,
    private val isSingleTask: Boolean,
    private val isSingleProcess: Boolean,
    private val request: LocalFinAppletRequest,
    private val callback: FinCallback<*>?
) : (Int, Int) -> Unit {
    override fun invoke(errorCode: Int, messageResId: Int) {
        // A null appType or request apiServer is passed as an empty string. The third argument is
        // always null and the last flag is always false.
        manager.doOnAppletStartFail(
            context,
            from,
            null,
            appId,
            sequence,
            appType.orEmpty(),
            request.apiServer.orEmpty(),
            errorCode,
            messageResId,
            isSingleTask,
            isSingleProcess,
            request.enableMultiSameApplet,
            callback,
            false
        )
    }
}
