/*
 * Ignores its weakly held receiver and closes the action's host applet, with force set to false.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.modules.ext.WeakHolder

internal class CloseAppletCallback(private val action: CloseAppletAction) : (WeakHolder<HostFinAppCallback>) -> Unit {

    override fun invoke(receiver: WeakHolder<HostFinAppCallback>) {
        action.appCallback.host.closeApplet(false)
    }
}
