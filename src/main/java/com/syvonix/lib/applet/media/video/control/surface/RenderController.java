/*
 * Declares two calls: attaching a RenderListener and preparing to render.
 */
package com.syvonix.lib.applet.media.video.control.surface;

import com.syvonix.lib.applet.media.video.control.canvas.RenderListener;

public interface RenderController {

    void setRenderListener(RenderListener renderListener);

    void prepareRender();
}
