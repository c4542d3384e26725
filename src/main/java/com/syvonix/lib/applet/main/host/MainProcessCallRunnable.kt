/*
 * On the UI thread, gives the call's name, its params and a wrapped callback to the handler
 * registered on FinAppProcessClient.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.client.FinAppProcessClient

internal class MainProcessCallRunnable(private val action: MainProcessCallAction) : Runnable {

    override fun run() {
        val handler = FinAppProcessClient.mainProcessCallHandler
        // With no handler registered, the call is dropped and its callback is never invoked.
        if (handler == null) {
            return
        }
        handler.onMainProcessCall(
            action.apiName,
            action.params,
            SimpleResultCallback(action.callback)
        )
    }
}
