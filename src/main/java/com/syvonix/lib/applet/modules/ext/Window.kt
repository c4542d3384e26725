/*
 * Chooses and applies the status bar style for a window. updateStatusBar picks full screen when
 * the screen is landscape and the config hides the bar there; otherwise it picks a transparent bar
 * drawn over the content. Both paths first clear the translucent bar flags and then overwrite the
 * decor view's system UI visibility as a whole. Icon darkness is decided from the front color
 * first and the background color second. EMUI 3.x devices before Android N that lack status bar
 * style support never get the light status bar flag.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.OSUtils
import com.syvonix.lib.applet.utils.StatusBarUtil

@JvmOverloads
fun Window.fullScreenOnBySystemUiFlags(
    frontColor: Int? = null,
    backgroundColor: Int? = null,
    hideNavigation: Boolean = false
) {
    val view: View = decorView
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
    )
    // Immersive sticky lets swiped-in bars hide again, and layout full screen keeps the content
    // laid out under the status bar area.
    var flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_FULLSCREEN
    if (hideNavigation) {
        flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // EMUI 3.x before Android N: leave the status bar icons untouched
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                && OSUtils.isEMUI3_x() && !StatusBarUtil.isStatusBarStyleSupported(this))) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // The light flag is set above and toggled off by xor when not wanted, so it ends up
            // set exactly when lightStatusBar is true. A light front color means light icons,
            // while a light background alone asks for dark icons. With neither color the current
            // flag is kept, which works only because visibility is read here before the assignment
            // below.
            val lightStatusBar = when {
                frontColor != null -> !ColorUtil.isLightColor(frontColor)
                backgroundColor != null -> ColorUtil.isLightColor(backgroundColor)
                else -> view.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            if (!lightStatusBar) {
                flags = flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }
    // Overwrites every flag, so bits set elsewhere on the decor view are lost.
    view.systemUiVisibility = flags
}

/**
 * 设置小程序默认状态栏样式（透明）
 */
@JvmOverloads
fun Window.setStatusBarTransparent(
    frontColor: Int?,
    backgroundColor: Int?,
    drawSystemBarBackgrounds: Boolean = true
) {
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
    )
    val view: View = decorView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        apply {
            if (drawSystemBarBackgrounds) {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }
            when {
                // These EMUI devices get a black bar with all flags cleared instead of a
                // transparent one.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N && OSUtils.isEMUI3_x() && !StatusBarUtil.isStatusBarStyleSupported(this) -> {
                    statusBarColor = Color.BLACK
                    view.systemUiVisibility = 0
                }
                else -> {
                    // Unlike the full-screen path, having no colors here means light icons on a
                    // transparent bar.
                    val lightStatusBar = when {
                        frontColor != null -> !ColorUtil.isLightColor(frontColor)
                        backgroundColor != null -> ColorUtil.isLightColor(backgroundColor)
                        else -> false
                    }
                    if (lightStatusBar) {
                        // dark font
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            statusBarColor = Color.TRANSPARENT
                            view.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        }
                        else {
                            // Before M, dark icons cannot be requested, so a fixed bar color is
                            // used in their place.
                            statusBarColor = 0x4d000000
                            view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        }
                    }
                    else {
                        // light font
                        statusBarColor = Color.TRANSPARENT
                        view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }
                }
            }
        }
    }
    else {
        view.systemUiVisibility = 0
    }
}

@JvmOverloads
fun Window.updateStatusBar(
    context: Context,
    uiConfig: FinAppConfig.UIConfig?,
    frontColor: Int?,
    backgroundColor: Int?,
    drawSystemBarBackgrounds: Boolean = true,
    hideNavigationIfFullscreen: Boolean = false
) {
    // A null config counts as hiding, so with no config any landscape screen goes full screen.
    val hideStatusBarForRpx = uiConfig?.isHideLandscapeStatusBar() ?: true

    if (context.screenOrientation() == Configuration.ORIENTATION_LANDSCAPE && hideStatusBarForRpx) {
        fullScreenOnBySystemUiFlags(frontColor, backgroundColor, hideNavigationIfFullscreen)
    } else {
        setStatusBarTransparent(frontColor, backgroundColor, drawSystemBarBackgrounds)
    }
}

/**
 * True when the screen is in landscape and the config hides the status bar there; without a config
 * landscape hides it, as in updateStatusBar.
 */
fun isHideLandscapeStatusBar(context: Context, uiConfig: FinAppConfig.UIConfig?): Boolean {
    return context.screenOrientation() == Configuration.ORIENTATION_LANDSCAPE
            && (uiConfig?.isHideLandscapeStatusBar() ?: true)
}
