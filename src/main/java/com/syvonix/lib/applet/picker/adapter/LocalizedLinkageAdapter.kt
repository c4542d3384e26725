package com.syvonix.lib.applet.picker.adapter

import android.app.Activity

import com.syvonix.lib.applet.picker.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.DatePickerUtils

internal class LocalizedLinkageAdapter(
    private val activity: Activity
) : com.syvonix.lib.applet.externallib.wheel.c.a<LinkageItem>() {

    /**
     * This is display text only. The item's name keeps its suffixes.
     */
    override fun b(item: LinkageItem): Any {
        return DatePickerUtils.localizeDateText(activity, item.name)
    }

}
