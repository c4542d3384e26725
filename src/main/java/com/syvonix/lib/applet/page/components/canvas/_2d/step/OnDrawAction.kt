/*
 * Lifecycle contract for one canvas draw action, which receives the shared paint in every phase
 * except recycling.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

interface OnDrawAction {
    fun onPrepare(paint: MyPaint)
    fun onCreate(paint: MyPaint)
    fun onDraw(canvas: Canvas, paint: MyPaint)
    fun onRecycle()
}
