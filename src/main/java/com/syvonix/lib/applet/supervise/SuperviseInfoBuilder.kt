/*
 * Builds a new SuperviseInfo from the context on each call. It fills in the package name, system
 * version, scene, SSID, BSSID and area code, and leaves the other fields empty.
 */
package com.syvonix.lib.applet.supervise

import android.content.Context
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils
import com.syvonix.lib.applet.modules.common.SceneInfo
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.DeviceUtil

class SuperviseInfoBuilder(private val context: Context) {

    fun buildSuperviseInfo(): SuperviseInfo {
        val sceneInfo = SceneInfo(context)
        val bundleId = context.packageName
        val sdkVersion = getAndroidSystemVersion()
        val sceneWithoutParent = sceneInfo.getSceneWithoutParent()
        // Null lookups become empty strings, so every constructor argument is non-null.
        val ssid: String = NetworkStatusUtils.getSsid(context) ?: ""
        val bssid: String = DeviceUtil.getBssid(context) ?: ""
        val areacode: String = DeviceUtil.getAreaCode(context) ?: ""
        // Arguments are positional: ssid goes tenth, bssid thirteenth, areacode fourteenth and
        // bundleId last, so keep this order in step with the constructor when the model changes.
        val superviseInfo = SuperviseInfo(
            sdkVersion,
            "",
            "",
            sceneWithoutParent,
            "",
            "",
            "",
            "",
            "",
            ssid,
            "",
            "",
            bssid,
            areacode,
            bundleId
        )
        return superviseInfo
    }

}
