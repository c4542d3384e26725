/*
 * Supplies a new, empty LinkedList of canvases each time it is invoked, for use as a lazy
 * initializer.
 */
package com.syvonix.lib.applet.canvas3

import java.util.LinkedList

internal object CanvasListFactory : () -> LinkedList<V8Canvas> {
    override fun invoke(): LinkedList<V8Canvas> {
        return LinkedList()
    }
}
