/*
 * A function object that takes a readiness flag and, only when it is true, passes its stored
 * launch settings and optional callback to AppletProcessLauncher.startApplet, so it can be handed
 * to any API expecting a (Boolean) -> Unit listener.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletProcessLauncher

internal class DirectTrialAppletLauncher(
    private val context: Context,
    private val finAppInfo: FinAppInfo,
    private val isSingleTask: Boolean,
    private val isSingleProcess: Boolean,
    private val enableMultiSameApplet: Boolean,
    private val callback: FinCallback<*>?
) : (Boolean) -> Unit {
    override fun invoke(isReady: Boolean) {
        if (!isReady) { // 结果为 false 时不启动小程序
            return
        }
        // Context and applet info go through unchanged, as do the three launch flags and the
        // nullable callback.
        AppletProcessLauncher.startApplet(
            context, finAppInfo,
            isSingleTask = isSingleTask,
            isSingleProcess = isSingleProcess,
            enableMultiSameApplet = enableMultiSameApplet,
            callback = callback
        )
    }
}
