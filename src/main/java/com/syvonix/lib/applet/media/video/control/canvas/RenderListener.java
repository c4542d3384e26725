package com.syvonix.lib.applet.media.video.control.canvas;

/**
 * What a RenderController tells once rendering is prepared. No caller in the tree names its
 * members, so it has none.
 */
public interface RenderListener {
}
