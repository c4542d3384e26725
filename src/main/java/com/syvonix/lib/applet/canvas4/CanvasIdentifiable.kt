/*
 * Lets an object expose a read-only string identifier through canvasId.
 */
package com.syvonix.lib.applet.canvas4

interface CanvasIdentifiable {
    val canvasId: String
}
