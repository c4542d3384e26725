package com.syvonix.lib.applet.api.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.webkit.WebSettings
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.util.Locale

/**
 * Builds the answers of the device info APIs from the applet screen: screen and window sizes in
 * dp, the system's switches, the app's permissions and the applet's base info. Each answer is a
 * fresh object that DeviceInfoApi completes with its errMsg; null when it cannot be made.
 */
class SystemInfoHandler(private val host: Host) {

    private val context: Context
        get() = host.activity

    /** {userAgent} of the page renderer (the WebView's default user agent). */
    fun getRendererUserAgent(): JSONObject? {
        val userAgent = runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull() ?: return null
        return JSONObject().put("userAgent", userAgent)
    }

    /** Everything getSystemInfo answers: the device, window, settings, authorizations and base info. */
    fun getSystemInfo(): JSONObject? {
        val result = JSONObject()
        listOf(getDeviceInfo(), getWindowInfo(), getSystemSetting(), getAppAuthorizeSetting(), getAppBaseInfo())
            .forEach { part -> part?.keys()?.forEach { key -> result.put(key, part.get(key)) } }
        result.put("fontSizeSetting", 16)
        return result
    }

    /** {SDKVersion, version, language, theme, appId, enableDebug, host}. */
    fun getAppBaseInfo(): JSONObject? {
        val finAppInfo = host.finAppInfo
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        return JSONObject()
            .put("SDKVersion", finAppInfo.frameworkVersion)
            .put("version", version)
            .put("language", Locale.getDefault().toString())
            .put("theme", if (isNightMode()) "dark" else "light")
            .put("enableDebug", host.finAppConfig.isDebugMode)
            .put("host", JSONObject().put("appId", host.appId))
    }

    /** {brand, model, system, platform, abi, benchmarkLevel}. */
    fun getDeviceInfo(): JSONObject? {
        return JSONObject()
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("system", "Android " + Build.VERSION.RELEASE)
            .put("platform", "android")
            .put("abi", Build.SUPPORTED_ABIS.firstOrNull())
            .put("benchmarkLevel", -1)
    }

    /** {bluetoothEnabled, locationEnabled, wifiEnabled, deviceOrientation}. */
    fun getSystemSetting(): JSONObject? {
        @Suppress("DEPRECATION")
        val bluetoothEnabled = runCatching { BluetoothAdapter.getDefaultAdapter()?.isEnabled == true }.getOrDefault(false)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val locationEnabled = runCatching {
            locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
                    locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
        }.getOrDefault(false)
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        return JSONObject()
            .put("bluetoothEnabled", bluetoothEnabled)
            .put("locationEnabled", locationEnabled)
            .put("wifiEnabled", wifiManager?.isWifiEnabled == true)
            .put("deviceOrientation", if (landscape) "landscape" else "portrait")
    }

    /**
     * {pixelRatio, screenWidth, screenHeight, windowWidth, windowHeight, statusBarHeight, safeArea,
     * screenTop}; sizes in dp. The window is the applet screen's content area.
     */
    fun getWindowInfo(): JSONObject? {
        val metrics = context.resources.displayMetrics
        val density = metrics.density
        val screenWidth = Math.round(metrics.widthPixels / density)
        val screenHeight = Math.round(metrics.heightPixels / density)
        val content = host.activity.window?.decorView?.findViewById<android.view.View>(android.R.id.content)
        val windowWidth = if (content != null && content.width > 0) Math.round(content.width / density) else screenWidth
        val windowHeight = if (content != null && content.height > 0) Math.round(content.height / density) else screenHeight
        val statusBarId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (statusBarId > 0) Math.round(context.resources.getDimensionPixelSize(statusBarId) / density) else 0
        val safeArea = JSONObject()
            .put("left", 0)
            .put("right", screenWidth)
            .put("top", statusBarHeight)
            .put("bottom", screenHeight)
            .put("width", screenWidth)
            .put("height", screenHeight - statusBarHeight)
        return JSONObject()
            .put("pixelRatio", density.toDouble())
            .put("screenWidth", screenWidth)
            .put("screenHeight", screenHeight)
            .put("windowWidth", windowWidth)
            .put("windowHeight", windowHeight)
            .put("statusBarHeight", statusBarHeight)
            .put("screenTop", screenHeight - windowHeight)
            .put("safeArea", safeArea)
    }

    /**
     * What the app may use, "authorized" or "denied" per permission, and "not determined" for
     * notifications that cannot be read.
     */
    fun getAppAuthorizeSetting(): JSONObject? {
        fun state(permission: String): String =
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) "authorized" else "denied"
        val notifications = runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }.getOrNull()
        return JSONObject()
            .put("albumAuthorized", state(Manifest.permission.READ_EXTERNAL_STORAGE))
            .put("bluetoothAuthorized", state(Manifest.permission.BLUETOOTH))
            .put("cameraAuthorized", state(Manifest.permission.CAMERA))
            .put("locationAuthorized", state(Manifest.permission.ACCESS_FINE_LOCATION))
            .put("microphoneAuthorized", state(Manifest.permission.RECORD_AUDIO))
            .put("notificationAuthorized", when (notifications) {
                true -> "authorized"
                false -> "denied"
                null -> "not determined"
            })
    }

    private fun isNightMode(): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
