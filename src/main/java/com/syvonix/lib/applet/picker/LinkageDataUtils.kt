package com.syvonix.lib.applet.picker

import android.app.Activity

/**
 * Turns the text of a date part into what the date picker's wheels display, so a selection can be
 * matched against the wheels by their shown text.
 */
object LinkageDataUtils {

    fun toSelectedItem(activity: Activity, value: String): Any? {
        return DatePickerUtils.localizeDateText(activity, value)
    }
}
