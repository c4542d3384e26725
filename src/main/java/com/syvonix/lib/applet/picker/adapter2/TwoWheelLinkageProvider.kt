/*
 * Links three wheels over a LinkageItem tree: each dependent wheel shows the sub-level list of the
 * item selected in the wheel before it.
 */
package com.syvonix.lib.applet.picker.adapter2

import com.syvonix.lib.applet.externallib.picker.listener.WheelLinkageProvider
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem

class TwoWheelLinkageProvider : WheelLinkageProvider {
    override fun provideItems(linkage1Wv: WheelView): List<Any> {
        return (linkage1Wv.selectedItem as LinkageItem?)?.subLevelList ?: emptyList()
    }

    /**
     * Ignores the first wheel, because the second wheel's selection already holds the next level.
     */
    override fun provideLinkedItems(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any> {
        return (linkage2Wv.selectedItem as LinkageItem?)?.subLevelList ?: emptyList()
    }
}
