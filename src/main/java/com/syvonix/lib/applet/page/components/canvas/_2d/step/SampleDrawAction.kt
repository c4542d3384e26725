/*
 * Draw action that carries one typed parameter. Each interface callback is final and forwards to
 * an overload that also receives the current param, and subclasses override those overloads.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

open class SampleDrawAction<T>(var param: T) : OnDrawAction {

    open fun onPrepare(paint: MyPaint, param: T) {

    }

    open fun onCreate(paint: MyPaint, param: T) {

    }

    open fun onDraw(canvas: Canvas, paint: MyPaint, param: T) {

    }

    open fun onRecycle(param: T) {

    }

    /**
     * param is read at call time, so reassigning it changes what later phases receive.
     */
    final override fun onPrepare(paint: MyPaint) = onPrepare(paint, param)

    final override fun onCreate(paint: MyPaint) = onCreate(paint, param)

    final override fun onDraw(canvas: Canvas, paint: MyPaint) = onDraw(canvas, paint, param)

    final override fun onRecycle() = onRecycle(param)
}
