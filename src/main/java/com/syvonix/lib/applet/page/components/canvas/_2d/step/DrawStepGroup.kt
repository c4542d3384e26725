/*
 * Composite step that forwards every lifecycle call to its child steps in list order, so several
 * steps act as one.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas

internal class DrawStepGroup(private val steps: List<DrawStep>) : DrawStep {
    /**
     * Defaults to empty and is not passed down to the children.
     */
    override var name: String = ""
    override fun onPrepare() = steps.forEach { it.onPrepare() }
    override fun onCreate() = steps.forEach { it.onCreate() }
    override fun onDraw(canvas: Canvas) = steps.forEach { it.onDraw(canvas) }
    override fun onRecycle() = steps.forEach { it.onRecycle() }
}
