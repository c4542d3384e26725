package com.syvonix.lib.applet.core.connection

/**
 * Watches a connection; a [Listener] hears when it is ready to use.
 */
class ConnectionMonitor {

    interface Listener {
        fun onReady()
    }
}
