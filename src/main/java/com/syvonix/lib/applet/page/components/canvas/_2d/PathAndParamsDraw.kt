package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

// Unpacks the (path, params) pair for the four-argument draw callback
internal class PathAndParamsDraw<P, T>(val onDraw: (Canvas, MyPaint, P, T) -> Unit) :
    (Canvas, MyPaint, Pair<P, T>) -> Unit {

    override fun invoke(canvas: Canvas, paint: MyPaint, t: Pair<P, T>) {
        onDraw(canvas, paint, t.first, t.second)
    }
}
