package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.ApiCallback;
import com.syvonix.lib.applet.ipc.PictureCallback;

/** Calls the main process makes into a running applet (registered through IAppAidlServer). */
interface IFinAppCallback {
    /** The running applet's FinAppInfo as JSON. */
    String getFinAppInfo();
    void closeApplet();
    void moveTaskToFront();
    void capturePicture(boolean snapShotWholePage, PictureCallback callback);
    void callInAppletProcess(String apiName, String params, ApiCallback callback);
    void evaluateJavascript(ApiCallback callback);
}
