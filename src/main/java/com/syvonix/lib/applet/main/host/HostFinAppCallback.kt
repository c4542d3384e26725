/*
 * Answers the main process's requests to this applet through the IPC stub: its info as JSON,
 * closing, bringing its task to the front, capturing a picture, running an API in the applet
 * process and evaluating JavaScript. Apart from the info and the move to the front, each request
 * goes to an action object that is built with this callback.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.ipc.IFinAppCallback
import com.syvonix.lib.applet.ipc.PictureCallback
import com.syvonix.lib.applet.modules.common.gSon

/**
 * The applet side of the main-process link: what the main process asks of this applet runs on
 * the host's UI thread.
 */
class HostFinAppCallback(val host: HostBase, private val finAppInfo: FinAppInfo) : IFinAppCallback.Stub() {

    /**
     * Serializes the host's current info, not the finAppInfo given to the constructor.
     */
    override fun getFinAppInfo(): String = gSon.toJson(host.finAppInfo)

    override fun closeApplet() {
        CloseAppletAction(this).invoke()
    }

    override fun moveTaskToFront() {
        // Stub methods run on a binder thread, so the move is posted to the activity's UI thread.
        host.activity.runOnUiThread { host.moveTaskToFront() }
    }

    override fun capturePicture(snapShotWholePage: Boolean, callback: PictureCallback) {
        CapturePictureAction(this, snapShotWholePage, callback).invoke()
    }

    override fun callInAppletProcess(apiName: String, params: String, callback: ApiCallback?) {
        MainProcessCallAction(this, apiName, params, callback).invoke()
    }

    override fun evaluateJavascript(callback: ApiCallback) {
        EvaluateAction(this, callback).invoke()
    }
}
