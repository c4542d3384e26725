/*
 * Combines CanvasSurfaceView with CanvasIdentifiable, so every subclass is a surface view that
 * carries a canvasId.
 */
package com.syvonix.lib.applet.canvas4

import android.content.Context
import com.syvonix.lib.applet.canvas.surface.CanvasSurfaceView

abstract class CanvasView(context: Context) : CanvasSurfaceView(context), CanvasIdentifiable
