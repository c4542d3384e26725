/*
 * Runs an EvaluateRunnable made from this action on the UI thread of the callback host's activity.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.ipc.ApiCallback

internal class EvaluateAction(
    val appCallback: HostFinAppCallback,
    val callback: ApiCallback
) : () -> Unit {

    override fun invoke() {
        appCallback.host.activity.runOnUiThread(EvaluateRunnable(this))
    }
}
