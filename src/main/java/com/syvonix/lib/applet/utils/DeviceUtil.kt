package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation

object DeviceUtil {

    /**
     * The BSSID of the Wi-Fi access point the device is connected to, or null when there is none
     * or it may not be read.
     */
    @Suppress("DEPRECATION")
    fun getBssid(context: Context): String? {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wifiManager?.connectionInfo?.bssid
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The location area code of the serving GSM/LTE cell, or null when it is unknown or may not
     * be read.
     */
    @Suppress("DEPRECATION")
    fun getAreaCode(context: Context): String? {
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val location = telephonyManager?.cellLocation as? GsmCellLocation ?: return null
            location.lac.takeIf { it >= 0 }?.toString()
        } catch (e: Exception) {
            null
        }
    }
}
