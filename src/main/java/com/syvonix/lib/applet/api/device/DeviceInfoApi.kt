/*
 * Answers device, app, window and settings queries from the applet by delegating to one shared
 * SystemInfoHandler, and also opens the system Bluetooth and app-details settings screens. Event
 * names go through one of two invoke overloads: the callback form handles getSystemInfo,
 * getRendererUserAgent and the two settings screens, while the returning form serves the
 * synchronous getters and returns null for any other name. Each synchronous getter stamps an
 * "errMsg" field of the form "<name>:ok" onto the handler's JSON and serializes it. An exception
 * along the way is printed and turned into a null result.
 */
package com.syvonix.lib.applet.api.device

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class DeviceInfoApi(host: Host) : SyncApi(host.activity) {

    /**
     * Created on first use, so building this API does not build the handler; both invoke paths
     * then share the same instance.
     */
    private val systemInfoHandler by lazy { SystemInfoHandler(host) }

    private fun getRendererUserAgent(callback: ICallback) {
        val userAgent = systemInfoHandler.getRendererUserAgent()
        // A null user agent is reported through onFail, with nothing passed to the caller.
        if (userAgent != null) {
            callback.onSuccess(userAgent)
        } else {
            callback.onFail()
        }
    }

    private fun getSystemInfo(callback: ICallback) {
        val result = systemInfoHandler.getSystemInfo()
        if (result != null) {
            callback.onSuccess(result)
        } else {
            // A null result is reported through cancelAsFail here rather than the plain onFail
            // used for the user agent.
            callback.cancelAsFail()
        }
    }

    private fun getAppBaseInfo(): String? {
        return runCatching {
            systemInfoHandler.getAppBaseInfo()?.put("errMsg", "getAppBaseInfo:ok").toString()
        }.onFailure { it.printStackTrace() }.getOrNull()
    }

    private fun getDeviceInfo(): String? {
        return runCatching {
            systemInfoHandler.getDeviceInfo()?.put("errMsg", "getDeviceInfo:ok").toString()
        }.onFailure { it.printStackTrace() }.getOrNull()
    }

    private fun getSystemInfoSync(): String? {
        // Unlike the runCatching siblings, this catches only Exception, so an Error thrown by the
        // handler still propagates to the caller.
        return try {
            systemInfoHandler.getSystemInfo()?.put("errMsg", "getSystemInfoSync:ok").toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getSystemSetting(): String? {
        return runCatching {
            systemInfoHandler.getSystemSetting()?.put("errMsg", "getSystemSetting:ok").toString()
        }.onFailure { it.printStackTrace() }.getOrNull()
    }

    private fun getWindowInfo(): String? {
        return runCatching {
            systemInfoHandler.getWindowInfo()?.put("errMsg", "getWindowInfo:ok").toString()
        }.onFailure { it.printStackTrace() }.getOrNull()
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Events with no branch here get no callback at all; the synchronous names in apis() are
        // served by the returning invoke below.
        when (event) {
            "getSystemInfo" -> getSystemInfo(callback)
            "getRendererUserAgent" -> getRendererUserAgent(callback)
            "openSystemBluetoothSetting" -> openSystemBluetoothSetting(callback)
            "openAppAuthorizeSetting" -> openAppAuthorizeSetting(callback)
        }
    }

    private fun openAppAuthorizeSetting(callback: ICallback) {
        try {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // The "package" URI built from this context's package name points the details screen
            // at this app itself.
            intent.data = Uri.fromParts("package", context.packageName, null)
            callback.startActivity(intent)
        } catch (e: Exception) {
            // Any exception while building or starting the intent is reported as a failure, and
            // the return keeps onSuccess from also firing.
            callback.onFail()
            return
        }
        callback.onSuccess(null)
    }

    private fun openSystemBluetoothSetting(callback: ICallback) {
        callback.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        // Success is sent as soon as the start request is made, without waiting for the user to
        // leave the settings screen.
        callback.onSuccess(null)
    }

    private fun getAppAuthorizeSetting(): String? {
        return runCatching {
            systemInfoHandler.getAppAuthorizeSetting()?.put("errMsg", "getAppAuthorizeSetting:ok").toString()
        }.onFailure { it.printStackTrace() }.getOrNull()
    }

    override fun apis(): Array<String> {
        // Every name here must match a branch in one of the two invoke overloads, or the caller
        // gets no answer.
        return arrayOf(
            "getSystemInfo", "getSystemInfoSync", "getSystemSetting", "getDeviceInfo",
            "getAppBaseInfo", "getRendererUserAgent", "getWindowInfo",
            "openAppAuthorizeSetting", "openSystemBluetoothSetting", "getAppAuthorizeSetting"
        )
    }

    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            "getSystemInfoSync" -> getSystemInfoSync()
            "getSystemSetting" -> getSystemSetting()
            "getDeviceInfo" -> getDeviceInfo()
            "getAppBaseInfo" -> getAppBaseInfo()
            "getWindowInfo" -> getWindowInfo()
            "getAppAuthorizeSetting" -> getAppAuthorizeSetting()
            else -> null
        }
    }
}
