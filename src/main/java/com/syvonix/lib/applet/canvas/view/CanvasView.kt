package com.syvonix.lib.applet.canvas.view

import com.syvonix.lib.applet.canvas.onscreen.OnscreenCanvas2D

/** The on-screen canvas under the name the canvas layout uses. */
typealias CanvasView = OnscreenCanvas2D
