package com.syvonix.lib.applet.model;

/**
 * Camera settings kept while a camera is hidden, applied again when it shows.
 */
public class CameraHideParams {
    private String flash;

    public CameraHideParams(String flash) {
        this.flash = flash;
    }

    public String getFlash() {
        return flash;
    }

    public void setFlash(String flash) {
        this.flash = flash;
    }
}
