package com.syvonix.lib.applet.model;

/**
 * What a scanned applet code decrypts to: which store and applet to start, how, and at which page.
 */
public class StartAppletDecryptInfo {
    private String type;
    private String apiServer;
    private String appId;
    private String codeId;
    private Integer sequence;
    private boolean isFromManager;
    public StartParams startParams;

    public String getType() {
        return type;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getAppId() {
        return appId;
    }

    public String getCodeId() {
        return codeId;
    }

    public Integer getSequence() {
        return sequence;
    }

    public boolean isFromManager() {
        return isFromManager;
    }
}
