/*
 * The launcher is built with the manager, the start callback and the launch flags, and it is run
 * as a no-argument function. It opens the screen through the IPC launcher.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest

/**
 * With the local framework and applet files in place, opens the local applet's screen.
 */
internal class LocalAppletLauncher(
    private val manager: FinAppManager,
    private val callback: FinCallback<*>?,
    private val appId: String,
    private val context: Context,
    private val info: FinAppInfo,
    appApiWhiteList: List<String>?,
    private val isSingleTask: Boolean,
    private val isSingleProcess: Boolean,
    private val request: LocalFinAppletRequest
) : () -> Unit {
    override fun invoke() {
        // The callback is stored under the applet id before the launch call, so the entry is in
        // place while the launch runs.
        manager.appletCallbacks[appId] = callback
        // No component mode or component callback is passed here, unlike the remote and trial
        // launches.
        IpcLauncher.instance.launch(
            context = context,
            appInfo = info,
            isSingleTask = isSingleTask,
            isSingleProcess = isSingleProcess,
            enableMultiSameApplet = request.enableMultiSameApplet,
            callback = callback
        )
    }
}
