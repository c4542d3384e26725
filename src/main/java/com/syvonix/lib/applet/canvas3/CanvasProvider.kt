/*
 * Declares an internal interface that adds nothing to CanvasContext beyond its members.
 */
package com.syvonix.lib.applet.canvas3

import com.syvonix.lib.applet.canvas.CanvasContext

internal interface CanvasProvider : CanvasContext {
}
