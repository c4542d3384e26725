/*
 * Moves the connection-ready signal onto the main thread, where the ready flag is set and
 * debugging starts.
 */
package com.syvonix.lib.applet.remotedebug

import com.syvonix.lib.applet.core.connection.ConnectionMonitor
import com.syvonix.lib.applet.utils.MainHandler

/**
 *  @Description 远程调试-监听连接正常
 **/
internal object ConnectionListener : ConnectionMonitor.Listener {
    override fun onReady() {
        // The callback's thread is not fixed here, so the manager's state is only touched inside
        // the posted action.
        MainHandler.post(ReadyAction)
    }

    private object ReadyAction : () -> Unit {
        override fun invoke() {
            RemoteDebugManager.isReady = true
            if (RemoteDebugManager.isReady) {
                RemoteDebugManager.startDebugging()
            }
        }
    }

}
