/*
 * Links three region wheels: the second lists the cities of the region selected in the first, and
 * the third lists the areas of the city selected in the second.
 */
package com.syvonix.lib.applet.picker.adapter2

import com.syvonix.lib.applet.externallib.picker.listener.WheelLinkageProvider
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.picker.linkage.model.RegionModel

class RegionLinkageProvider : WheelLinkageProvider {
    override fun provideItems(linkage1Wv: WheelView): List<Any> {
        return (linkage1Wv.selectedItem as RegionModel?)?.city ?: emptyList()
    }

    /**
     * Reads only the second wheel's selection, and returns an empty list when it is null.
     */
    override fun provideLinkedItems(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any> {
        return (linkage2Wv.selectedItem as RegionModel.City?)?.area ?: emptyList()
    }
}
