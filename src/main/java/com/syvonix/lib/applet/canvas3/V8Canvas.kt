package com.syvonix.lib.applet.canvas3

import com.syvonix.lib.applet.canvas.CanvasElement

/**
 * Canvas element type that V8CanvasRegistry tracks by canvasId.
 */
internal interface V8Canvas : CanvasElement
