package com.syvonix.lib.applet.ipc;

/** Result of a main-process request made on behalf of an applet API. */
interface IpcCallback {
    void onSuccess(String result);
    void onFailure(int code, String message);
    void onCancel();
}
