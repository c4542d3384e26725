package com.syvonix.lib.applet.utils

import android.os.Build
import android.view.Window
import android.view.WindowManager

object StatusBarUtil {

    /**
     * Whether the window can switch its status bar icons between light and dark: that needs
     * Android M, and a window that draws the system bar backgrounds itself and is not translucent.
     */
    @JvmStatic
    fun isStatusBarStyleSupported(window: Window): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }
        val flags = window.attributes.flags
        return flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0 &&
                flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS == 0
    }
}
