package com.syvonix.lib.applet.ipc;

/** Result of a call that crosses between the applet process and the main process. */
interface ApiCallback {
    void onSuccess(String result);
    void onError(int code, String message);
    void onCancel();
}
