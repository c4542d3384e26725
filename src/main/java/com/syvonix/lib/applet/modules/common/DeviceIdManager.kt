package com.syvonix.lib.applet.modules.common

import android.content.Context
import java.util.UUID

/**
 * A device id for store requests: a random UUID made on first use and kept in the app's own
 * preferences, so it stays the same until the app's data is cleared and reads no hardware or
 * account identifier.
 */
class DeviceIdManager(context: Context) {

    private val preferences = context.applicationContext
        .getSharedPreferences("fin_applet_device_id", Context.MODE_PRIVATE)

    fun getDeviceId(): String {
        // One lock for all instances, so two first calls cannot store two different ids.
        synchronized(DeviceIdManager::class.java) {
            preferences.getString(KEY_DEVICE_ID, null)?.let { return it }
            val deviceId = UUID.randomUUID().toString()
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply()
            return deviceId
        }
    }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
