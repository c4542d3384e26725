/*
 * When invoked, it moves a named main-process call, with its string params and optional callback,
 * onto the host activity's UI thread.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.ipc.ApiCallback

internal class MainProcessCallAction(
    val appCallback: HostFinAppCallback,
    val apiName: String,
    val params: String,
    val callback: ApiCallback?
) : () -> Unit {

    override fun invoke() {
        appCallback.host.activity.runOnUiThread(MainProcessCallRunnable(this))
    }
}
