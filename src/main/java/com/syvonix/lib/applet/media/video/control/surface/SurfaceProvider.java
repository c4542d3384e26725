/*
 * Supplies the Android View behind a surface through one getter.
 */
package com.syvonix.lib.applet.media.video.control.surface;

import android.view.View;

public interface SurfaceProvider {
    View getView();
}
