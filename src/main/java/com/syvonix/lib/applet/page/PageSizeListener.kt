/*
 * Size callbacks for a page; only the animated variant has to be implemented.
 */
package com.syvonix.lib.applet.page

interface PageSizeListener {
    fun onSizeChanged(width: Int, height: Int) = PageSizeListenerDefaults.onSizeChanged(this, width, height)
    fun onSizeChangedWithAnimation(width: Int, height: Int, withAnimation: Boolean)
}
