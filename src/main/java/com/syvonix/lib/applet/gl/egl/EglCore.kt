/*
 * Replaces the EglCore of a public GL sample: an EGL display and an ES 2 context (sharing
 * sharedContext's objects when given) on which window surfaces are made current.
 */
package com.syvonix.lib.applet.gl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay

/**
 * All setup runs in init, which throws IllegalStateException when eglInitialize fails.
 */
class EglCore(sharedContext: EGLContext?, @Suppress("UNUSED_PARAMETER") flags: Int) {

    /**
     * Set to EGL_NO_DISPLAY by release, so a second release skips the EGL calls.
     */
    var display: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        private set
    var context: EGLContext = EGL14.EGL_NO_CONTEXT
        private set
    val config: EGLConfig?

    init {
        // Receives the major version at index 0 and the minor at index 1.
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw IllegalStateException("eglInitialize failed")
        }
        // Key/value pairs ended by EGL_NONE, asking for RGBA 8888 renderable by ES 2.
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        // Asks for at most one config; config stays null when none matches.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, IntArray(1), 0)
        config = configs[0]
        // With sharedContext given, objects such as textures made there are usable in this
        // context. Client version 2 matches the ES 2 bit requested.
        context = EGL14.eglCreateContext(
            display, config, sharedContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
    }

    fun release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound before it is destroyed, and the display is terminated last.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
        }
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
    }
}
