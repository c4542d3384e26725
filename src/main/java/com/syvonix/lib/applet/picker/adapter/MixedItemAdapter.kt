package com.syvonix.lib.applet.picker.adapter

import com.syvonix.lib.applet.picker.linkage.model.RegionModel

class MixedItemAdapter : com.syvonix.lib.applet.externallib.wheel.c.a<Any>() {

    /**
     * Any type other than the three region levels displays as an empty string.
     */
    override fun b(item: Any): Any {
        return when (item) {
            is RegionModel -> item.name
            is RegionModel.RegionCity -> item.name
            is RegionModel.RegionCity.RegionArea -> item.name
            else -> ""
        }
    }

}
