package com.syvonix.lib.applet.modules.barcode.util

import android.content.Context
import android.content.pm.PackageManager

/**
 * Whether the device has a camera flash, so the scanner can offer its torch button.
 */
object FlashSupport {

    fun isSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
}
