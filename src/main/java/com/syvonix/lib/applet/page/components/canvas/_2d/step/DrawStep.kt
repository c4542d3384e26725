/*
 * Lifecycle contract for a named step: prepare, create, draw onto a canvas, recycle.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas

interface DrawStep {
    var name: String
    fun onPrepare()
    fun onCreate()
    fun onDraw(canvas: Canvas)
    fun onRecycle()
}
