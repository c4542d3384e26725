/*
 * Supplies a new, empty WeakHashMap from canvas id to canvas, for use as a lazy initializer.
 */
package com.syvonix.lib.applet.canvas3

import java.util.WeakHashMap

internal object CanvasMapFactory : () -> WeakHashMap<String, V8Canvas> {
    override fun invoke(): WeakHashMap<String, V8Canvas> {
        return WeakHashMap()
    }
}
