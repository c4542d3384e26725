/*
 * Defines the surface lifecycle contract. Create, change and destroy events each arrive with the
 * RenderCallback that drives rendering, and implementations also provide release and an optional
 * bitmap.
 */
package com.syvonix.lib.applet.canvas.surface

import android.graphics.Bitmap
import android.view.SurfaceHolder
import com.syvonix.lib.applet.canvas.surface.render.RenderCallback

interface SurfaceCallback {

    companion object InitHolder

    fun onSurfaceCreated(holder: SurfaceHolder, callback: RenderCallback)
    fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int, callback: RenderCallback)
    fun onSurfaceDestroyed(holder: SurfaceHolder, callback: RenderCallback)

    fun release()

    /**
     * May return null, so callers must handle the case where no bitmap is available.
     */
    fun getBitmap(): Bitmap?
}
