/*
 * Starts an applet from its info by passing every argument, unchanged and by name, to the shared
 * IpcLauncher.
 */
package com.syvonix.lib.applet.ipc

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * Starts an applet whose info is already known: the same launch as [IpcLauncher.launch].
 */
object AppletProcessLauncher {

    /**
     * This lets Java callers call AppletProcessLauncher.startApplet without going through
     * INSTANCE.
     */
    @JvmStatic
    fun startApplet(
        context: Context,
        appInfo: FinAppInfo,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        enableMultiSameApplet: Boolean,
        callback: FinCallback<*>?
    ) {
        // The callback may be null, in which case it is passed on as null.
        IpcLauncher.instance.launch(
            context = context,
            appInfo = appInfo,
            isSingleTask = isSingleTask,
            isSingleProcess = isSingleProcess,
            enableMultiSameApplet = enableMultiSameApplet,
            callback = callback
        )
    }
}
