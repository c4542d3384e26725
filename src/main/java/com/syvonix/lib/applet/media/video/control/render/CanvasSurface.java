/*
 * Wraps a Surface so callers can lock a canvas, draw, and then unlock and post it, using a
 * SurfaceHolder when one is set.
 */
package com.syvonix.lib.applet.media.video.control.render;

import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;

public class CanvasSurface {

    private SurfaceHolder surfaceHolder;
    private Surface surface;

    public CanvasSurface(Surface canvasSurface) {
        this.surface = canvasSurface;
    }

    public Canvas lockCanvas() {
        Canvas canvas;
        if (surfaceHolder != null) {
            canvas = surfaceHolder.lockCanvas();
        } else {
            // Passing null as the dirty rect locks the whole surface.
            canvas = surface.lockCanvas(null);
        }
        return canvas;
    }

    public void unlockCanvas(Canvas canvas) {
        // Once the surface is invalid, nothing is posted.
        if (!surface.isValid()) return;
        if (surfaceHolder != null) {
            surfaceHolder.unlockCanvasAndPost(canvas);
        } else {
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
