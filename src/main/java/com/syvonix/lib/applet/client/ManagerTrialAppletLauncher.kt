/*
 * This launcher is run with the store's verdict on whether the applet may start. It builds the
 * applet info from the decrypt request, points the info at this store, and opens it through the
 * IPC launcher with the request's launch options.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback

/**
 * Trial applet opened from the store's manager: once the store lets it start, opens its screen
 * (under the code id while the applet id is not known).
 */
internal class ManagerTrialAppletLauncher(
    private val context: Context,
    private val request: DecryptFinAppletRequest,
    private val finStore: FinStore,
    private val callback: FinCallback<*>?,
    private val componentCallback: ComponentCallback?
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // A refusal only returns, and nothing is sent to the callback from here.
        if (!isAvailable) {
            return
        }
        val info = request.toFinAppInfo()
        // A null, empty or whitespace-only app id is replaced by the code id, so the launch still
        // has an id to run under.
        if (info.appId.isNullOrBlank()) {
            info.appId = info.codeId
        }
        // The info is marked as coming from the manager and tied to this store's config, which
        // replaces any config the request produced.
        info.isFromManager = true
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
