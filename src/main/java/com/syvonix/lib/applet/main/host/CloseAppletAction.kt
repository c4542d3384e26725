package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.modules.ext.runOnUiThread

internal class CloseAppletAction(
    val appCallback: HostFinAppCallback
) : () -> Unit {

    override fun invoke() {
        appCallback.runOnUiThread(null, CloseAppletCallback(this))
    }
}
