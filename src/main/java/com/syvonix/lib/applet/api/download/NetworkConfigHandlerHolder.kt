/*
 * Keeps one process-wide IAppletNetWorkConfigHandler, created by reflection from a class name on
 * the first call that succeeds and returned unchanged afterwards.
 */
package com.syvonix.lib.applet.api.download

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkConfigHandler

internal object NetworkConfigHandlerHolder {

    private var networkConfigHandler: IAppletNetWorkConfigHandler? = null

    fun loadConfigHandler(networkConfigHandlerName: String?): IAppletNetWorkConfigHandler? {
        if (networkConfigHandler == null) {
            var handler: IAppletNetWorkConfigHandler? = null
            if (!networkConfigHandlerName.isNullOrEmpty()) {
                // This needs a no-argument constructor. A missing class, a failed construction or
                // a wrong type is caught and printed, and null is stored so a later call tries
                // again.
                try {
                    handler = Class.forName(networkConfigHandlerName).newInstance() as IAppletNetWorkConfigHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            networkConfigHandler = handler
        }
        return networkConfigHandler
    }

}
