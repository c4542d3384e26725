/*
 * Callback for changed wheel items; it receives the current, linked and last wheels, and any of
 * them may be null.
 */
package com.syvonix.lib.applet.externallib.picker.listener

import com.syvonix.lib.applet.externallib.wheel.WheelView

interface WheelChangeListener {

    fun onItemsChanged(current: WheelView?, linked: WheelView?, last: WheelView?)
}
