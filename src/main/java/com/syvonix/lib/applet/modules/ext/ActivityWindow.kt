/*
 * Activity extensions for the system bars, the display cutout, the window background and storage
 * or media permissions. Status-bar calls forward to the Window extensions. The flag helpers change
 * the decor view's system UI visibility bit by bit, while hideStatusBar and showStatusBar
 * overwrite it. The permission helpers pick permissions by API level and pass them to
 * checkPermissions with the caller's callbacks.
 */
package com.syvonix.lib.applet.modules.ext

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.permission.checkPermissions

/**
 * Always asks the window to draw system bar backgrounds, and does nothing when the activity has no
 * window.
 */
@JvmOverloads
fun Activity.updateStatusBar(
    config: FinAppConfig.UIConfig?,
    color: Int?,
    color2: Int?,
    hideNavigationIfFullscreen: Boolean = false
) {
    window?.updateStatusBar(this, config, color, color2, true, hideNavigationIfFullscreen)
}


/**
 * Replaces the whole value, so flags set earlier, such as light status bar or hidden navigation,
 * are dropped.
 */
fun Activity.hideStatusBar() {
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
}

fun Activity.isFinishingOrDestroyed(): Boolean {
    return isFinishing || isDestroyed
}

fun Activity.isFullScreenOn(): Boolean {
    // True only when every bit of flag is also set in the receiver. With receiver 0x404 and flag
    // 0x4, 0x4 or 0x400 gives 0x404, a match; with receiver 0x400 it still gives 0x404, no match.
    fun Int.isFlagSet(flag: Int): Boolean {
        return (flag or (flag.inv() and this)) == this
    }
    return window?.run {
        val flags = attributes.flags
        val uiVisibility = decorView.systemUiVisibility
        flags.isFlagSet(WindowManager.LayoutParams.FLAG_FULLSCREEN) || uiVisibility.isFlagSet(View.SYSTEM_UI_FLAG_FULLSCREEN)
    } ?: false
}

fun Activity.setWindowBackgroundTransparent() {
    window.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        decorView.background = null
    }
}

fun Activity.showStatusBar() {
    // The visible flag is zero, so this clears every other system UI flag as well.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

fun Activity.setStatusBarTransparent(color: Int?, color2: Int?) {
    window?.setStatusBarTransparent(color, color2)
}

fun Activity.clearSystemUiFlags(flags: Int) {
    setSystemUiFlags(0, flags)
}

fun Activity.addSystemUiFlags(flags: Int) {
    setSystemUiFlags(flags, flags)
}

/**
 * Bits named in off take their value from on, and all other bits stay. With current 0b1010, on
 * 0b0001 and off 0b0011, the result is 0b0001 or 0b1000, which is 0b1001. Clearing passes on as 0;
 * adding passes the same mask twice.
 */
fun Activity.setSystemUiFlags(on: Int, off: Int) {
    window?.decorView?.apply {
        systemUiVisibility = (on and off) or (systemUiVisibility and off.inv())
    }
}

fun Activity.fullScreenOnBySystemUiFlags(
    color: Int? = null,
    color2: Int? = null,
    hideNavigationIfFullscreen: Boolean = false
) {
    window?.run {
        this.fullScreenOnBySystemUiFlags(color, color2, hideNavigationIfFullscreen)
    }
}

fun Activity.enableDisplayCutout() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
    window?.apply {
        // The params are assigned back because editing the returned object alone does not reach
        // the window.
        attributes = attributes?.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}

fun Activity.withWriteStoragePermissionsCompat(
    onGranted: () -> Unit,
    onDenied: (Array<String>) -> Unit,
    onDisabledRequest: () -> Unit
) {
    // A check runs only from Android M up to but not including R; outside that range onGranted
    // runs at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        checkPermissions(
                permissions = *arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                onSuccess = onGranted,
                onRationale = onDenied,
                onDisabledRequest = onDisabledRequest
        )
    } else {
        onGranted()
    }
}

fun Activity.withReadMediaPermission(
    types: Int,
    onGranted: () -> Unit,
    onDenied: (Array<String>) -> Unit,
    onDisabledRequest: () -> Unit
) {
    // From Tiramisu on, only bit 2 of types adds a permission: types 3 asks for READ_MEDIA_IMAGES,
    // while types 1 leaves the array empty. Below Tiramisu, types is ignored and external storage
    // read is always requested.
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val images = (types and 2) == 2
        arrayListOf<String>().apply {
            if (images) {
                add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        }.toTypedArray()
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    checkPermissions(
            permissions = *permissions,
            onSuccess = onGranted,
            onRationale = onDenied,
            onDisabledRequest = onDisabledRequest
    )
}
