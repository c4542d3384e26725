/*
 * A static empty default for onSizeChanged that Java can call too.
 */
package com.syvonix.lib.applet.page

object PageSizeListenerDefaults {
    @JvmStatic
    fun onSizeChanged(it: PageSizeListener, width: Int, height: Int) {

    }
}
