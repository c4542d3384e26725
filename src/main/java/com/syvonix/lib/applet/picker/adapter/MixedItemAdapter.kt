/*
 * Formats region wheel items: a RegionModel, City or Area shows its name, and any other item shows
 * an empty string.
 */
package com.syvonix.lib.applet.picker.adapter

import com.syvonix.lib.applet.externallib.wheel.format.PatternFormatter
import com.syvonix.lib.applet.picker.linkage.model.RegionModel

class MixedItemAdapter : PatternFormatter<Any>() {

    override fun formatValue(item: Any): Any {
        return when (item) {
            is RegionModel -> item.name
            is RegionModel.City -> item.name
            is RegionModel.City.Area -> item.name
            else -> ""
        }
    }

}
