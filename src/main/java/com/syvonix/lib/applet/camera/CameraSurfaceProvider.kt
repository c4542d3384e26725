package com.syvonix.lib.applet.camera

import android.view.Surface
import com.syvonix.lib.applet.utils.IntSize

/**
 * The surface a camera previews into (a page camera component's), with its size in pixels and the
 * id of the camera device in use.
 */
interface CameraSurfaceProvider : SurfaceProvider {
    fun getCameraId(): String
    override fun getSize(): IntSize
    override fun getSurface(): Surface
}
