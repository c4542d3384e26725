/*
 * A posted function object that resets the debug session.
 */
package com.syvonix.lib.applet.remotedebug

internal object ResetAction : () -> Unit {
    override fun invoke() {
        RemoteDebugManager.resetDebugSession()
    }

}
