package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The media service the applet's video players play in; it holds the players of every applet and
 * the foreground media notification.
 */
class PlayerService : Service() {

    private val binder by lazy { PlayerBinder(this) }

    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        /** The player service class the activity's process binds. */
        @JvmStatic
        fun getCurrentProcessService(activity: Activity): Class<out Service> = PlayerService::class.java
    }
}
