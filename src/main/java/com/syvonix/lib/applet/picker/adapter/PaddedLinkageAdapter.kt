/*
 * Formats each LinkageItem through localizeTime, so outside Chinese locales the hour and minute
 * labels lose their 时 or 分 suffix.
 */
package com.syvonix.lib.applet.picker.adapter

import com.syvonix.lib.applet.externallib.wheel.format.PatternFormatter
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.TimePickerUtils

internal class PaddedLinkageAdapter : PatternFormatter<LinkageItem>() {

    override fun formatValue(item: LinkageItem): Any {
        return TimePickerUtils.localizeTime(item.name)
    }

}
