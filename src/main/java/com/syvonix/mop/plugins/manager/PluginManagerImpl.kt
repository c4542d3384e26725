/*
 * Supplies the host with this module's plugin APIs: location, audio recording and the recorder
 * manager, each built for the given host.
 */
package com.syvonix.mop.plugins.manager

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.bluetooth.BluetoothPlugin
import com.syvonix.mop.plugins.apis.location.LocationPlugin
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import com.syvonix.mop.plugins.sdk.api.IPluginManager

class PluginManagerImpl : IPluginManager {
    companion object {
        private const val TAG = "PluginManagerImpl"
    }

    /**
     * Each call creates fresh instances, so nothing is shared between hosts or calls.
     */
    override fun getPlugins(host: Host): List<IApi> {
        FLog.d(TAG, "getPlugins")
        val plugins = arrayListOf<IApi>()
        plugins.add(LocationPlugin(host))
        plugins.add(AudioRecordPlugin(host))
        plugins.add(RecordManagerPlugin(host))
        plugins.add(BluetoothPlugin(host))
        return plugins
    }
}
