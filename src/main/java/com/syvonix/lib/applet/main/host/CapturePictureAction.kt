/*
 * Posts a page screenshot request onto the host activity's UI thread and sends the bitmap to the
 * IPC picture callback.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.ipc.PictureCallback

internal class CapturePictureAction(
    val appCallback: HostFinAppCallback,
    val snapShotWholePage: Boolean,
    val callback: PictureCallback
) : () -> Unit {

    override fun invoke() {
        appCallback.host.activity.runOnUiThread(CapturePictureRunnable(this))
    }
}
