/*
 * Turns the host's themeStyle (0 light, 1 dark, 2 follow system) into light or dark behaviour for
 * SDK activities and applet pages. Activities get AppCompat's per-activity local night mode. In
 * follow-system mode the host's night mode arrives on FinAppHomeActivity's intent and is cached
 * per app id, so later activities of that applet reuse it. Separately, the last seen system theme
 * is persisted in SharedPreferences so that checkSystemThemeModeChange can send the applet service
 * an onThemeUpdate event when it changes. JSON theme sections are chosen by the same dark or light
 * decision.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.feedback.BaseFeedBackActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.service.ServiceEngineView
import org.json.JSONObject

object ThemeModeUtil {

    private const val TAG = "ThemeModeUtil"

    const val DARK = "dark"
    const val LIGHT = "light"

    private const val KEY_JSON_THEME = "__theme__"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val EVENT_NOTIFY_THEME_CHANGE = "onThemeUpdate"
    /**
     * Holds the host night mode per applet id; it is written when FinAppHomeActivity is configured
     * in follow-system mode and read by that applet's other activities, and entries are only ever
     * added or overwritten.
     */
    private val hostNightModeMap = HashMap<String, Int>()

    @JvmStatic
    fun getNightModeString(uiMode: Int): String {
        // Only the night bits are compared, so uiMode 0x21 (normal type plus night yes) gives
        // "YES".
        return when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_UNDEFINED -> "UNDEFINED"
            Configuration.UI_MODE_NIGHT_NO -> "NO"
            Configuration.UI_MODE_NIGHT_YES -> "YES"
            else -> "Unknown"

        }
    }

    /**
     * Only the listed SDK activities get dark-mode setup through this entry point; callers can use
     * configActivityDarkMode directly for others.
     */
    internal fun checkConfigActivityDarkMode(
        activity: BaseActivity,
        uiConfig: FinAppConfig.UIConfig?,
        homeAppId: String? = null
    ) {
        if (shouldConfig(activity)) {
            configActivityDarkMode(activity, uiConfig, homeAppId)
        }
    }

    /**
     * 按 themeStyle 设置 Activity 的夜间模式，跟随系统时使用宿主传入的夜间模式
     */
    @JvmStatic
    fun configActivityDarkMode(
        activity: BaseActivity,
        uiConfig: FinAppConfig.UIConfig?,
        homeAppId: String? = null
    ) {
        val themeStyle = getThemeStyleMode(uiConfig)
        FLog.d(
            TAG,
            "activity:${activity::class.java.simpleName} configActivityDarkMode:$themeStyle uiConfig:${getGSon().toJson(uiConfig)}"
        )
        // A themeStyle other than 0, 1 or 2 matches no branch, so the activity keeps its current
        // night mode.
        when (themeStyle) {
            0 -> {
                setLocalNightMode(activity, AppCompatDelegate.MODE_NIGHT_NO)
            }
            1 -> {
                setLocalNightMode(activity, AppCompatDelegate.MODE_NIGHT_YES)
            }
            2 -> {
                // The home activity reads the host's mode from the hostAppNightMode extra,
                // defaulting to AppCompat's global default, and caches it under homeAppId, which
                // must then be non-null or the !! throws NullPointerException.
                val nightMode = if (activity is FinAppHomeActivity) {
                    activity.intent.getIntExtra(
                        "hostAppNightMode",
                        AppCompatDelegate.getDefaultNightMode()
                    ).also { hostNightModeMap[homeAppId!!] = it }
                } else {
                    // Other activities look up the cached value by their intent's app id; if the
                    // home activity stored none, they fall back to the global default.
                    val applicationKey = getAppId(activity.intent)
                    hostNightModeMap[applicationKey]
                        ?: AppCompatDelegate.getDefaultNightMode()
                }
                setLocalNightMode(activity, nightMode)
            }
        }
    }

    private fun setLocalNightMode(
        activity: AppCompatActivity,
        @AppCompatDelegate.NightMode nightMode: Int
    ) {
        val defaultNightMode = AppCompatDelegate.getDefaultNightMode()
        FLog.d(TAG, "setLocalNightMode: $nightMode, defaultNightMode: $defaultNightMode")
        // Only a mode that differs from the global default is set locally; with default
        // MODE_NIGHT_NO and nightMode MODE_NIGHT_NO nothing is called, so any local mode set
        // earlier stays.
        if (nightMode != defaultNightMode) {
            activity.delegate.setLocalNightMode(nightMode)
        }
    }

    private fun shouldConfig(activity: BaseActivity): Boolean {
        return activity is AboutAppletActivity ||
                activity is BaseFeedBackActivity ||
                activity is AppletScopeLocationSettingActivity ||
                activity is AppletScopeSettingActivity ||
                activity is AppletScopeManageActivity ||
                activity is FinAppletTypeInfoActivity ||
                activity is WebViewActivity ||
                activity is MediaViewerActivity
    }


    /**
     * 当前需要设置主题样式
     */
    @JvmStatic
    fun isNeedSetDarkMode(uiConfig: FinAppConfig.UIConfig?, context: Context): Boolean {
        val mode = getThemeStyleMode(uiConfig)
        // Dark is needed for themeStyle 1, or for 2 while the context's configuration is night;
        // themeStyle 2 on a light device, or a null uiConfig (read as 0), gives false.
        return (mode == 2 && getCurrentThemeMode(context) == DARK) || // 需要适配 但设备是暗色
                mode == 1 // 配置暗色
    }

    @JvmStatic
    fun isThemeStyleAuto(uiConfig: FinAppConfig.UIConfig?): Boolean {
        return getThemeStyleMode(uiConfig) == 2
    }

    /**
     * 是否自动跟随系统，themeStyle （ 0:浅色 1:暗色 2:自动跟随系统）
     * **/
    @JvmStatic
    @Deprecated(
        "使用 isNeedSetDarkMode 判断现在需要设置的主题模式或者isThemeStyleAuto判断是不是跟随系统。 " +
                "之前的版本此方法false代表设置为浅色，现在false.是可以指定设置暗黑或者浅色"
    )
    fun isAutoAdapterDarkMode(uiConfig: FinAppConfig.UIConfig?): Boolean {
        return isThemeStyleAuto(uiConfig)
    }

    /**
     * 宿主是 0:浅色 1:暗色 2:自动跟随系统
     * **/
    internal fun getThemeStyleMode(uiConfig: FinAppConfig.UIConfig?): Int {
        // A null uiConfig counts as 0, light.
        return uiConfig?.themeStyle ?: 0
    }

    @JvmStatic
    fun checkSystemThemeModeChange(
        context: Context,
        appService: ServiceEngineView,
        appConfig: AppConfig
    ) {
        // 如果配置不适配，则不需要监听主题变化
        if (appConfig.darkMode.not()) return
        val currentThemeStyle = getCurrentThemeMode(context)
        val oldThemeStyle = getStoredThemeMode(context)
        // No event fires on the first check, when nothing has been stored yet, or when the mode is
        // unchanged; stored light followed by current dark sends onThemeUpdate with
        // {"theme":"dark"}.
        if (oldThemeStyle.isNotEmpty() && currentThemeStyle != oldThemeStyle) {
            val result = JSONObject()
            result.put("theme", currentThemeStyle)
            appService.subscribeService(EVENT_NOTIFY_THEME_CHANGE, result.toString())
        }
        // The mode is stored on every call, so the next call compares against this system theme.
        storeThemeMode(context, currentThemeStyle)
    }

    @JvmStatic
    fun storeThemeMode(context: Context, themeMode: String) {
        // This uses the SharedPreferences file named after the package; apply writes to disk
        // asynchronously.
        val sp = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(KEY_THEME_MODE, themeMode)
        editor.apply()
    }

    @JvmStatic
    fun getCurrentThemeMode(context: Context): String {
        // Anything other than night yes, including undefined, counts as light.
        return if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        ) {
            DARK
        } else {
            LIGHT
        }
    }

    @JvmStatic
    fun getStoredThemeMode(context: Context): String {
        return context
            .getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            .getString(KEY_THEME_MODE, null) ?: ""
    }

    @JvmStatic
    fun getThemeModeConfig(context: Context, config: JSONObject): JSONObject? {
        val uiConfig = FinAppEnv.finAppConfig.uiConfig
        if (uiConfig != null) {
            // The result is the dark or light sub-object of the config's __theme__ entry; it is
            // null when the global uiConfig is null, __theme__ is absent or the chosen sub-object
            // is missing.
            config.optJSONObject(KEY_JSON_THEME)?.let { themeConfig ->
                return if (isNeedSetDarkMode(uiConfig, context)) {
                    themeConfig.optJSONObject(DARK)
                } else {
                    themeConfig.optJSONObject(LIGHT)
                }
            }
        }
        return null
    }

    @JvmStatic
    fun getBottomSheetStyle(uiConfig: FinAppConfig.UIConfig?, context: Context): Int {
        return if (isNeedSetDarkMode(uiConfig, context)) R.style.FinAppletTheme_BottomSheet_Dark
            else R.style.FinAppletTheme_BottomSheet
    }
}
