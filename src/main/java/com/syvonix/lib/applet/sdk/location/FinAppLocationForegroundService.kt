/*
 * Runs as a foreground service while an applet locates in the background, so the process keeps
 * running with a notification. Each start builds a low-importance notification from the app's icon
 * and label and promotes the service with it; nothing can bind to it.
 */
package com.syvonix.lib.applet.sdk.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.syvonix.lib.applet.R

/**
 * Keeps the process in the foreground while an applet locates in the background, with a
 * notification that says so.
 */
class FinAppLocationForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "fin_applet_location"
        private const val NOTIFICATION_ID = 0x10c4

        fun start(context: Context) {
            val intent = Intent(context, FinAppLocationForegroundService::class.java)
            // From Android O on, a background start must use startForegroundService, and the
            // service must then call startForeground soon, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FinAppLocationForegroundService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = getString(R.string.fin_applet_location_in_background)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists does not add another, so each start may
            // repeat this.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, text, NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder.setSmallIcon(applicationInfo.icon)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText(text)
            .build()
        // From Q on, the location type is declared so the foreground service may use location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the system kills the service it is not recreated; only a new start brings it back.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // true removes the notification along with the foreground state.
        stopForeground(true)
        super.onDestroy()
    }
}
