/*
 * Supplies an output Surface and its size, either of which may be null.
 */
package com.syvonix.lib.applet.camera

import android.view.Surface
import com.syvonix.lib.applet.utils.IntSize

interface SurfaceProvider {
    fun getSurface(): Surface?
    fun getSize(): IntSize?

}
