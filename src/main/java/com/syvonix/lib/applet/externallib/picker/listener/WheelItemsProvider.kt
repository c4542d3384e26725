/*
 * Supplies the item list for a wheel, based on the wheel before it.
 */
package com.syvonix.lib.applet.externallib.picker.listener

import com.syvonix.lib.applet.externallib.wheel.WheelView

interface WheelItemsProvider {

    fun provideItems(previousWheel: WheelView): List<Any>
}
