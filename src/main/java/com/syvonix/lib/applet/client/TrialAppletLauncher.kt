/*
 * Launches a trial applet as a callback that receives whether the store allows the start. On true
 * it fills the shared FinAppInfo with the applet id, code id, type, origin and store config, then
 * hands it to IpcLauncher together with the request's task and process flags. The applet id is
 * read from the AtomicReference only when the callback runs, so it picks up whatever was set
 * before availability was answered.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import java.util.concurrent.atomic.AtomicReference

/**
 * Trial applet: once the store lets it start, opens its screen with the applet id known by then
 * and the code id of the trial build.
 */
internal class TrialAppletLauncher(
    private val manager: FinAppManager,
    private val componentCallback: ComponentCallback?,
    private val context: Context,
    private val info: FinAppInfo,
    private val request: DecryptFinAppletRequest,
    private val callback: FinCallback<*>?,
    private val appIdRef: AtomicReference<String?>,
    private val finStore: FinStore,
    private val from: Int,
    private val codeId: String,
    private val decryptInfo: StartAppletDecryptInfo
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // When the start is not allowed, info is left untouched and callback is never called.
        if (!isAvailable) {
            return
        }
        // With a null reference, appId falls back to codeId, so both fields carry the same value.
        info.appId = appIdRef.get() ?: codeId
        info.codeId = codeId
        info.appType = decryptInfo.type
        info.from = from
        info.finStoreConfig = finStore.finStoreConfig
        // Component mode is on when a component callback was given, or when the request enables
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
