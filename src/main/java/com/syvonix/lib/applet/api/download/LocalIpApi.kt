package com.syvonix.lib.applet.api.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class LocalIpApi(context: Context) : BaseApi(context) {

    override fun apis() = arrayOf("getLocalIPAddress")

    /**
     * Other event names are ignored and the callback is not called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getLocalIPAddress" -> {
                fetchLocalIp(event, callback)
            }
        }
    }

    // Converts a prefix length into a dotted netmask, most significant byte first.
    private fun prefixLengthToMask(prefixLength: Int): String {
        return (1..4).map {
            val mask = -1 shl (32 - prefixLength)
            (mask shr (4 - it) * 8) and 0xff
        }.joinToString(separator = ".")
    }

    private fun fetchLocalIp(event: String, callback: ICallback) {
        System.currentTimeMillis()
        var ipString: String
        var netmask: String
        try {
            val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiMgr.connectionInfo
            val ip = wifiInfo.ipAddress
            // The int holds the address with its first octet in the lowest byte, so 0x0100A8C0
            // prints as 192.168.0.1.
            ipString = String.format(
                "%d.%d.%d.%d",
                ip and 0xff,
                ip shr 8 and 0xff,
                ip shr 16 and 0xff,
                ip shr 24 and 0xff
            )

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                val dhcpInfo = wifiMgr.dhcpInfo
                netmask = String.format(
                    "%d.%d.%d.%d",
                    dhcpInfo.netmask and 0xff,
                    (dhcpInfo.netmask shr 8 and 0xff),
                    (dhcpInfo.netmask shr 16 and 0xff),
                    (dhcpInfo.netmask shr 24 and 0xff)
                )
            } else {
                var tempMask = "255.255.255.255"
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.getLinkProperties(cm.activeNetwork)?.linkAddresses?.forEach { linkAddress ->
                    if (linkAddress.address.hostAddress == ipString) {
                        tempMask = prefixLengthToMask(linkAddress.prefixLength)
                    }
                }
                netmask = tempMask
            }
        } catch (e: Exception) {
            ipString = "0.0.0.0"
            netmask = "255.255.255.255"
            FLog.e("NetworkModule", "get local ip address failure", e)
        }
        System.currentTimeMillis()

        val result = apiOk(event)
        result.put("localip", ipString)
        result.put("netmask", netmask)
        callback.onSuccess(result)
    }

}
