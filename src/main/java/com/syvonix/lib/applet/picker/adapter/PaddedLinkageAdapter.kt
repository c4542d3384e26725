package com.syvonix.lib.applet.picker.adapter

import com.syvonix.lib.applet.picker.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.TimePickerUtils

internal class PaddedLinkageAdapter : com.syvonix.lib.applet.externallib.wheel.c.a<LinkageItem>() {

    /**
     * Shows the name with the hour and minute suffixes removed outside Chinese locales.
     */
    override fun b(item: LinkageItem): Any {
        return TimePickerUtils.localizeTime(item.name)
    }

}
