/*
 * When invoked, switches to the activity's UI thread and asks the host to close the applet without
 * forcing it.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.modules.ext.WeakHolder

internal class CloseAppletAction(
    val appCallback: HostFinAppCallback
) : () -> Unit {

    override fun invoke() {
        appCallback.host.activity.runOnUiThread { CloseAppletCallback(this)(WeakHolder(java.lang.ref.WeakReference(appCallback))) }
    }
}
