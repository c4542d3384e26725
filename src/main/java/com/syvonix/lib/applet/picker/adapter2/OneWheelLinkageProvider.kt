/*
 * Returns the sub-level list of the LinkageItem selected in the given wheel, or an empty list when
 * no item is selected.
 */
package com.syvonix.lib.applet.picker.adapter2

import com.syvonix.lib.applet.externallib.picker.listener.WheelItemsProvider
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem

class OneWheelLinkageProvider : WheelItemsProvider {
    override fun provideItems(linkage1Wv: WheelView): List<Any> {
        return (linkage1Wv.selectedItem as LinkageItem?)?.subLevelList ?: emptyList()
    }
}
