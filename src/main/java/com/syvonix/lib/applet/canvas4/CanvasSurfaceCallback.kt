/*
 * Adds nothing to SurfaceCallback; it gives the canvas4 package its own type for the same five
 * members.
 */
package com.syvonix.lib.applet.canvas4

import com.syvonix.lib.applet.canvas.surface.SurfaceCallback

interface CanvasSurfaceCallback : SurfaceCallback
