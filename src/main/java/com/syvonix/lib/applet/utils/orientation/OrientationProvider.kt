/*
 * Lets observers register for size updates and exposes the provider's current value.
 */
package com.syvonix.lib.applet.utils.orientation

import com.syvonix.lib.applet.page.PageSizeListener

interface OrientationProvider {

    fun removeObserver(observer: PageSizeListener)

    fun addObserver(observer: PageSizeListener)

    fun getOrientation(): Int

}
