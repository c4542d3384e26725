package com.syvonix.lib.applet.utils

object OSUtils {

    private const val KEY_EMUI_VERSION = "ro.build.version.emui"

    /**
     * Whether the device runs Huawei EMUI 3.x, read from the system property that names the EMUI
     * version, e.g. "EmotionUI_3.1".
     */
    @JvmStatic
    fun isEMUI3_x(): Boolean {
        val version = getSystemProperty(KEY_EMUI_VERSION)
        return version.startsWith("EmotionUI_3") || version.startsWith("EmotionUI 3")
    }

    private fun getSystemProperty(key: String): String {
        return try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            systemProperties.getMethod("get", String::class.java).invoke(null, key) as? String ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
