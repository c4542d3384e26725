package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A native view a page shows in its layer (live pusher, live player, camera): created, updated and
 * destroyed as the page asks, and running the tasks the page sends it.
 */
interface INativeView {

    /**
     * Sends an event of the native view to the page.
     */
    interface EventChannel {
        fun send(event: String, params: Map<String, Any>)
    }

    /**
     * The answer to one native view task.
     */
    interface ICallback {
        fun onSuccess(data: Map<String, *>)

        fun onFail(data: Map<String, *>)
    }

    fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: EventChannel): View

    fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View)

    fun onDestroyView(context: Context, nativeViewId: String, view: View)

    fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: ICallback
    )
}
