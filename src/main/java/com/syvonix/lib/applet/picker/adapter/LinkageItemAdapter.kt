package com.syvonix.lib.applet.picker.adapter

import com.syvonix.lib.applet.picker.linkage.model.LinkageItem

internal class LinkageItemAdapter : com.syvonix.lib.applet.externallib.wheel.c.a<LinkageItem>() {

    /**
     * Shows the raw name, with any suffix included.
     */
    override fun b(item: LinkageItem): Any {
        return item.name
    }

}
