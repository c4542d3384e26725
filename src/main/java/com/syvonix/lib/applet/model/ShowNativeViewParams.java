package com.syvonix.lib.applet.model;

import java.util.Map;

/**
 * Page request to show or update a native view (live pusher, live player, camera): the view id,
 * its untyped parameters, and whether it renders in the page's layer or in a picture-in-picture
 * window.
 */
public class ShowNativeViewParams {
    private String nativeViewId;
    private Map<String, Object> params;
    private boolean sameLayer;
    private boolean pipMode;

    public String getNativeViewId() {
        return nativeViewId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean getSameLayer() {
        return sameLayer;
    }

    public void setSameLayer(boolean sameLayer) {
        this.sameLayer = sameLayer;
    }

    public boolean getPipMode() {
        return pipMode;
    }

    public void setPipMode(boolean pipMode) {
        this.pipMode = pipMode;
    }
}
