/*
 * Lazily builds a single IAppletNetWorkRequestHandler from a class name and caches it in this
 * object for every later caller.
 */
package com.syvonix.lib.applet.api.download

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler

internal object NetworkRequestHandlerHolder {

    private var networkRequestHandler: IAppletNetWorkRequestHandler? = null

    fun loadRequestHandler(networkRequestHandlerName: String?): IAppletNetWorkRequestHandler? {
        // Once a handler is cached, the name argument is ignored. While the field is still null,
        // an empty name or any reflection or cast failure yields null again.
        if (networkRequestHandler == null) {
            var handler: IAppletNetWorkRequestHandler? = null
            if (!networkRequestHandlerName.isNullOrEmpty()) {
                try {
                    handler = Class.forName(networkRequestHandlerName).newInstance() as IAppletNetWorkRequestHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            networkRequestHandler = handler
        }
        return networkRequestHandler
    }

}
