package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback

/**
 * The offline route: once the framework of the offline framework zip is installed, installs the
 * applet of the offline applet zip on it, then starts the applet as a remote one. A failure of
 * either goes to the start callback.
 */
internal class OfflineFrameworkPreloadCallback(
    private val manager: FinAppManager,
    private val finStore: FinStore,
    private val context: Context,
    private val appId: String,
    private val offlineAppletPath: String?,
    private val request: RemoteFinAppletRequest,
    private val callback: FinCallback<*>?,
    private val componentCallback: ComponentCallback?
) : FinCallback<FrameworkInfo> {

    override fun onSuccess(result: FrameworkInfo) {
        finStore.preloadApplet(context, appId, result, offlineAppletPath.orEmpty(), object : FinCallback<String> {
            override fun onSuccess(result: String?) {
                manager.dispatchToRemote(context, request, callback, componentCallback)
            }

            override fun onError(code: Int, error: String?) {
                callback?.onError(code, error)
            }

            override fun onProgress(status: Int, info: String?) {
            }
        })
    }

    override fun onError(code: Int, error: String?) {
        callback?.onError(code, error)
    }

    override fun onProgress(status: Int, info: String?) {
    }
}
