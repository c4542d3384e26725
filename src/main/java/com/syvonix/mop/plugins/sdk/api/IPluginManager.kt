/*
 * Declares one method that maps a Host to a list of IApi objects.
 */
package com.syvonix.mop.plugins.sdk.api

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.host.Host

interface IPluginManager {

    fun getPlugins(host: Host): List<IApi>
}
