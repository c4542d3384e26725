/*
 * Once the confirm dialog reports a change, closes the applet and then asks the host's AIDL server
 * to finish the running applet, on two chained main-handler delays.
 */
package com.syvonix.lib.applet.remotedebug

import android.os.RemoteException
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.widget.ConfirmDialog

/**
 * @Description 远程调试-关闭小程序并结束运行
 */
internal class AppletCloseListener(private val host: Host) : ConfirmDialog.OnAppletStateChangeListener {
    override fun onAppletStateChange(appId: String?, state: Boolean) {
        // Both arguments are ignored: the applet closes after 250 ms whatever state is passed.
        MainHandler.handler.postDelayed({
            host.closeApplet()
            // The finish request runs 1000 ms after the close, so about 1250 ms after the
            // callback; host.appId is read at that moment.
            MainHandler.handler.postDelayed({
                host.invokeAidlServerApi("finishRunningApplet") {
                    try {
                        finishRunningApplet(host.appId)
                    } catch (e: RemoteException) {
                        // A RemoteException is only printed, so the close that already ran is not
                        // undone.
                        e.printStackTrace()
                    }
                }
            }, 1000)
        }, 250)
    }
}
