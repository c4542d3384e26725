/*
 * Implements every draw action callback as a no-op, so subclasses override only the phases they
 * need and inherit empty defaults for the rest.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

open class OnDrawActionAdapter : OnDrawAction {
    override fun onPrepare(paint: MyPaint) {

    }

    override fun onCreate(paint: MyPaint) {

    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {

    }

    override fun onRecycle() {

    }
}
