/*
 * Formats each LinkageItem for a picker wheel through localizeDateText, which needs the Activity
 * to read localized month names from string resources.
 */
package com.syvonix.lib.applet.picker.adapter

import com.syvonix.lib.applet.externallib.wheel.format.PatternFormatter
import android.app.Activity

import com.syvonix.lib.applet.picker.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.DatePickerUtils

internal class LocalizedLinkageAdapter(
    private val activity: Activity
) : PatternFormatter<LinkageItem>() {

    override fun formatValue(item: LinkageItem): Any {
        return DatePickerUtils.localizeDateText(activity, item.name)
    }

}
