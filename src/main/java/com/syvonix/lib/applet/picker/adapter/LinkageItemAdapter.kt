/*
 * Formats each LinkageItem for a picker wheel by showing its name exactly as stored.
 */
package com.syvonix.lib.applet.picker.adapter

import com.syvonix.lib.applet.externallib.wheel.format.PatternFormatter
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem

internal class LinkageItemAdapter : PatternFormatter<LinkageItem>() {

    override fun formatValue(item: LinkageItem): Any {
        return item.name
    }

}
