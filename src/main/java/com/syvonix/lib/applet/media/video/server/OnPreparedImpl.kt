/*
 * Moves onPrepared onto the main thread, posting to MainHandler, where subclasses handle it in
 * onPreparedAtMainThread.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.PlayerCallback
import com.syvonix.lib.applet.utils.MainHandler

abstract class OnPreparedImpl : PlayerCallback.Stub() {

    override fun onPrepared() {
        MainHandler.getHandler().post {
            onPreparedAtMainThread()
        }
    }

    abstract fun onPreparedAtMainThread()

}
