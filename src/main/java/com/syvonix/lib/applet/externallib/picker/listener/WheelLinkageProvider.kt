/*
 * Supplies a wheel's items from the previous wheel, and its linked items from both the previous
 * and current wheels.
 */
package com.syvonix.lib.applet.externallib.picker.listener

import com.syvonix.lib.applet.externallib.wheel.WheelView

interface WheelLinkageProvider {

    fun provideItems(previousWheel: WheelView): List<Any>
    fun provideLinkedItems(previousWheel: WheelView, currentWheel: WheelView): List<Any>
}
