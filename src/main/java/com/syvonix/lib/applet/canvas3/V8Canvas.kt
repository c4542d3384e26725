package com.syvonix.lib.applet.canvas3

import com.syvonix.lib.applet.canvas.CanvasElement

/**
 * Canvas element type that CanvasManager2 tracks by canvasId.
 */
internal interface V8Canvas : CanvasElement
