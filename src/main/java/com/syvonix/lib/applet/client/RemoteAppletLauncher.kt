/*
 * This launcher receives the store's verdict on whether the applet may start. When the verdict
 * allows it, the applet info is tied to this store's config and opened through the IPC launcher
 * with the remote request's launch options and optional component callback.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback

/**
 * Once the store lets the applet start, opens the applet screen for it; a refusal has already
 * been reported by the store.
 */
internal class RemoteAppletLauncher(
    private val context: Context,
    private val info: FinAppInfo,
    private val finStore: FinStore,
    private val request: RemoteFinAppletRequest,
    private val callback: FinCallback<*>?,
    private val componentCallback: ComponentCallback?
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // A refusal returns without touching the callback.
        if (!isAvailable) {
            return
        }
        // Setting the config right before the launch overwrites any store config the info already
        // had.
        info.finStoreConfig = finStore.finStoreConfig
        // Component mode is on when a component callback is given or when the request enables
        // multiple components.
        IpcLauncher.instance.launch(
            context = context,
            appInfo = info,
            isSingleTask = request.isSingleTask,
            isSingleProcess = request.isSingleProcess,
            enableMultiSameApplet = request.enableMultiSameApplet,
            callback = callback,
            componentMode = componentCallback != null || request.enableMultiComponent,
            componentCallback = componentCallback
        )
    }
}
