/*
 * Replaces the WindowSurface of a public GL sample: an EGL window surface on a Surface, made
 * current on the EglCore's context.
 */
package com.syvonix.lib.applet.gl.egl

import android.opengl.EGL14
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

class EglWindowSurface(
    private val eglCore: EglCore,
    private var surface: Surface?,
    private val releaseSurface: Boolean
) {

    private var eglSurface: EGLSurface = EGL14.eglCreateWindowSurface(
        eglCore.display, eglCore.config, surface, intArrayOf(EGL14.EGL_NONE), 0
    )

    fun makeCurrent() {
        EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context)
    }

    /**
     * The time stamp, in ns, of the frame the next swap shows.
     */
    fun setPresentationTime(nsecs: Long) {
        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nsecs)
    }

    fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(eglCore.display, eglSurface)

    fun release() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface)
        eglSurface = EGL14.EGL_NO_SURFACE
        if (releaseSurface) {
            surface?.release()
        }
        surface = null
    }
}
