/*
 * Stops the debug server when the list of candidate server sockets is empty, and does nothing
 * otherwise.
 */
package com.syvonix.lib.applet.remotedebug

/**
 *  @Description 如果服务端Socket列表是空的，释放资源
 **/
object CheckEmptyTask : Runnable {
    override fun run() {
        if (RemoteDebugManager.serverSockets.isEmpty()) {
            RemoteDebugManager.stopDebugServer()
        }
    }
}
