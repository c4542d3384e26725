package com.syvonix.lib.applet.model;

/**
 * Start page of a decrypted applet code: page path and query string.
 */
public class StartParams {
    private String path;
    private String query;

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }
}
