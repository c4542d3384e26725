package com.syvonix.lib.applet.rest.model;

import java.util.UUID;

/**
 * Base of the signed store API requests: a uuid, the time of signing and the signature, which each
 * request computes over its own fields.
 */
public abstract class BaseReq {
    private String uuid = UUID.randomUUID().toString();
    private long timestamp = System.currentTimeMillis();
    private String sign = "";

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public abstract void generateSign(String sdkSecret, String encryptionType);
}
