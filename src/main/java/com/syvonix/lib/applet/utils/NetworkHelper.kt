package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.concurrent.atomic.AtomicBoolean

object NetworkHelper {

    private const val CELLULAR_REQUEST_TIMEOUT_MS = 10_000

    /**
     * Whether the network currently in use is the cellular one.
     */
    @Suppress("DEPRECATION")
    fun isCellularNetworkActive(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
        return connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE
    }

    /**
     * Whether mobile data is switched on, so a cellular network can be requested.
     */
    fun isCellularNetworkEnabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                if (telephonyManager != null) {
                    return telephonyManager.isDataEnabled
                }
            } catch (e: SecurityException) {
                // fall back to the global setting below
            }
        }
        return Settings.Global.getInt(context.contentResolver, "mobile_data", 0) == 1
    }

    /**
     * Asks the system for a cellular network with internet access and calls [callback] once: with
     * the network when it becomes available, or with null when it is not granted in time.
     */
    fun requestCellularNetwork(context: Context, callback: (Network?) -> Unit) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) {
            callback(null)
            return
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val answered = AtomicBoolean(false)
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (answered.compareAndSet(false, true)) {
                    callback(network)
                }
            }

            override fun onUnavailable() {
                if (answered.compareAndSet(false, true)) {
                    callback(null)
                }
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectivityManager.requestNetwork(request, networkCallback, CELLULAR_REQUEST_TIMEOUT_MS)
            } else {
                connectivityManager.requestNetwork(request, networkCallback)
                MainHandler.handler.postDelayed({
                    if (answered.compareAndSet(false, true)) {
                        connectivityManager.unregisterNetworkCallback(networkCallback)
                        callback(null)
                    }
                }, CELLULAR_REQUEST_TIMEOUT_MS.toLong())
            }
        } catch (e: SecurityException) {
            if (answered.compareAndSet(false, true)) {
                callback(null)
            }
        }
    }
}
