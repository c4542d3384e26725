package com.syvonix.lib.applet.client;

import com.syvonix.lib.applet.utils.MD5Utils;

/**
 * One applet store the SDK talks to: its server, credentials and request options. Instances travel
 * as Gson JSON (request headers, applet info extras), so every value is a plain field.
 */
public class FinStoreConfig {

    /**
     * Store name of the local applets, whose store config uses "localApplets" as its server.
     */
    public static final String LOCAL_FIN_STORE_NAME_MD5 = md5("localApplets");

    private String sdkKey;
    private String sdkSecret;
    private String apiServer;
    private String apmServer;
    private String apiPrefix;
    private String fingerprint;
    private String cryptType;
    /**
     * The md5 of apiServer, so each server gets its own folders for frameworks and applets.
     */
    private String storeName;
    private boolean encryptServerData;
    private boolean encryptUserId;
    private boolean externalVerify;
    private boolean offline;
    private boolean enablePreloadFramework = true;
    /**
     * Slice size of net disk uploads, 1 MB by default.
     */
    private int netDiskUploadSliceSize = 1024 * 1024;

    public FinStoreConfig(String sdkKey, String sdkSecret, String apiServer, String apmServer,
                          String apiPrefix, String fingerprint, String cryptType) {
        this(sdkKey, sdkSecret, apiServer, apmServer, apiPrefix, fingerprint, cryptType, false);
    }

    public FinStoreConfig(String sdkKey, String sdkSecret, String apiServer, String apmServer,
                          String apiPrefix, String fingerprint, String cryptType,
                          boolean encryptServerData) {
        this.sdkKey = sdkKey;
        this.sdkSecret = sdkSecret;
        this.apiServer = apiServer;
        this.apmServer = apmServer;
        this.apiPrefix = apiPrefix;
        this.fingerprint = fingerprint;
        this.cryptType = cryptType;
        this.encryptServerData = encryptServerData;
        this.storeName = md5(apiServer);
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getApmServer() {
        return apmServer;
    }

    public String getApiPrefix() {
        return apiPrefix;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getCryptType() {
        return cryptType;
    }

    public String getStoreName() {
        return storeName;
    }

    public boolean getEncryptServerData() {
        return encryptServerData;
    }

    public boolean getEncryptUserId() {
        return encryptUserId;
    }

    public boolean getExternalVerify() {
        return externalVerify;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean getEnablePreloadFramework() {
        return enablePreloadFramework;
    }

    public void setEnablePreloadFramework(boolean enablePreloadFramework) {
        this.enablePreloadFramework = enablePreloadFramework;
    }

    public int getNetDiskUploadSliceSize() {
        return netDiskUploadSliceSize;
    }

    /**
     * Lower-case hex md5 of the UTF-8 text; a null text counts as empty.
     */
    private static String md5(String text) {
        return MD5Utils.getMD5String(text == null ? "" : text);
    }
}
