/*
 * On the UI thread, asks the host to capture the page and returns the result through the action.
 */
package com.syvonix.lib.applet.main.host

internal class CapturePictureRunnable(private val action: CapturePictureAction) : Runnable {

    override fun run() {
        action.appCallback.host.capturePicture(action.snapShotWholePage, CapturedPictureCallback(action))
    }
}
