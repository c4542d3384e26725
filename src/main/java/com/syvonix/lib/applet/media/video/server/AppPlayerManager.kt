/*
 * Manages the media players of one app inside PlayerService and shows a foreground media
 * notification for one of them. getIPlayer creates or reuses a MediaPlayerProxy for each page id
 * and player id pair. removeIPlayer, or the age counter reaching 15, drops this manager from the
 * PlayerBinder. showNotify sets the showing player, builds the notification, starts foreground
 * mode and subscribes the receiver. Its play and pause buttons broadcast ACTION_REMOTE_CONTROL,
 * and the receiver turns these broadcasts into calls on the showing player. updateNotify and
 * hideNotify only act for that same player, and updateNotify also needs the builder that
 * showNotify stored.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import java.util.LinkedList

class AppPlayerManager(private val binder: PlayerBinder, private val appId: String) {
    private val service: PlayerService = binder.getService()
    /**
     * Filled by getIPlayer and emptied by removeIPlayer or by release in ageIncrease.
     */
    private val players: LinkedList<IPlayer> = LinkedList()

    /**
     * Counts ageIncrease calls minus ageDecrease calls; once it reaches 15, every player is
     * released.
     */
    @Volatile
    private var age = 0
    private var notifyBuilder: Notification.Builder? = null
    private val notificationChannelId = "Media"
    private val notificationChannelName = "Media"
    /**
     * Both intents use the same action and differ only in the KEY_CODE extra that the receiver
     * reads.
     */
    private val pauseIt: Intent = Intent(ACTION_REMOTE_CONTROL)
        .putExtra(KEY_CODE, CODE_PAUSE)
    private val playIt: Intent = Intent(ACTION_REMOTE_CONTROL)
        .putExtra(KEY_CODE, CODE_PLAY)
    /**
     * The separate request codes 100 and 101 keep two PendingIntents, because PendingIntent
     * matching ignores extras. With one code, FLAG_UPDATE_CURRENT would overwrite one code with
     * the other.
     */
    private val pendingPauseIt: PendingIntent = PendingIntent.getBroadcast(
        service,
        100,
        pauseIt,
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT
    )
    private val pendingPlayIt: PendingIntent = PendingIntent.getBroadcast(
        service,
        101,
        playIt,
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT
    )
    private val actionPause: Notification.Action =
        Notification.Action(R.drawable.fin_ic_pause, "Pause", pendingPauseIt)
    private val actionPlay: Notification.Action =
        Notification.Action(R.drawable.fin_ic_play, "Play", pendingPlayIt)

    /**
     * One RemoteViews is reused, so the title and cover set in showNotify stay in place when
     * updateNotify only changes the button.
     */
    private val remoteControlView = RemoteViews(service.packageName, R.layout.fin_applet_video_notification)

    private val remoteReceiver = object : BroadcastReceiver() {

        private var subscribed = false

        // A null context or intent, no showing player, another action, or a missing code (read as
        // 0) leaves the broadcast ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null) {
                val showingPlayer = showingPlayer ?: return
                if (intent != null) {
                    when (intent.action) {
                        ACTION_REMOTE_CONTROL -> {
                            Log.v(TAG, "onReceive CODE=${intent.getIntExtra(KEY_CODE, 0)}")
                            when (intent.getIntExtra(KEY_CODE, 0)) {
                                CODE_PAUSE -> {
                                    showingPlayer.pause()
                                }
                                CODE_PLAY -> {
                                    // a player in state 6 is restarted instead of started
                                    if (showingPlayer.state == 6) {
                                        showingPlayer.restart()
                                    } else {
                                        showingPlayer.start()
                                    }
                                }
                                else -> {

                                }
                            }
                        }
                        else -> {

                        }
                    }
                }
            }
        }

        // The subscribed flag makes repeated subscribe calls register only once. It also stops
        // unsubscribe from unregistering a receiver that was never registered, which
        // unregisterReceiver rejects with an exception.
        fun subscribeRemoteControl() {
            if (subscribed) {
                return
            }
            // The broadcastPermission() string is the permission a sender must hold for this
            // receiver to get its broadcast.
            service.registerReceiverCompat(
                this,
                IntentFilter(ACTION_REMOTE_CONTROL),
                service.broadcastPermission(),
                null
            )
            subscribed = true
        }

        fun unsubscribeRemoteControl() {
            if (!subscribed) {
                return
            }
            service.unregisterReceiver(this)
            subscribed = false
        }

    }

    /**
     * Any other state leaves the button icon and click intent as they were set last time.
     */
    private fun updateRemoteControlView(player: MediaPlayerProxy) {
        // state 4 offers the pause action, states 3, 5, 6 and 7 the play action
        when (player.state) {
            4 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_pause)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPauseIt)
            }
            3, 5, 6, 7 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPlayIt)
            }
        }
    }

    fun getContext(): Context {
        return service
    }

    fun ageDecrease() {
        age--
    }

    /**
     * For example, at age 14 one more call reaches 15, so every player is released and the manager
     * removes itself from the binder.
     */
    fun ageIncrease() {
        age++
        if (age >= 15) {
            // The loop runs over a copy, so changes to players while the players release do not
            // disturb it.
            val playerList = ArrayList(players)
            playerList.forEach {
                it.release()
            }
            players.clear()
            // After this, the next getPlayer call for the same appId makes a new manager through
            // the binder.
            binder.releaseAppPlayerManager(appId)
        }
    }

    private var showingPlayer: MediaPlayerProxy? = null

    /**
     * The lookup matches both ids, so asking again for the same pair returns the same player and
     * adds no second entry.
     */
    fun getIPlayer(pageId: Int, playerId: String): IPlayer {
        return players.find {
            it.pageId == pageId && it.playerId == playerId
        } ?: MediaPlayerProxy(pageId, playerId, this).also {
            players.add(it)
        }
    }

    fun hideNotify(player: MediaPlayerProxy) {
        if (player != showingPlayer) {
            return
        }
        // Passing true also removes the notification; the receiver is unsubscribed so stale
        // buttons no longer drive a player.
        service.stopForeground(true)
        remoteReceiver.unsubscribeRemoteControl()
        notifyBuilder = null
        showingPlayer = null
    }

    fun isPlayerShowing(iPlayer: IPlayer): Boolean {
        return showingPlayer?.let { it == iPlayer } ?: false
    }

    fun removeIPlayer(player: IPlayer) {
        players.remove(player)
        // Removing the last player drops this manager from the binder map.
        if (players.isEmpty()) {
            binder.releaseAppPlayerManager(appId)
        }
    }

    fun showNotify(player: MediaPlayerProxy, title: String?, coverBmp: Bitmap?) {
        // Showing a new player replaces the previous showing player with no separate hide step.
        showingPlayer = player
        // The app icon is the small icon and also the cover when none is given.
        val icon = service.packageManager.getApplicationInfo(service.packageName, 0).icon
        val mediaTitle = title ?: "No title"
        val bmp = coverBmp ?: BitmapFactory.decodeResource(service.resources, icon)
        // On O and later the channel is created on each call; creating a channel with an existing
        // id keeps that channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                notificationChannelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(notificationChannel)
            Notification.Builder(service, notificationChannelId)
        } else {
            @Suppress("DEPRECIATION")
            Notification.Builder(service)
        }
        builder.setSmallIcon(icon)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            remoteControlView.apply {
                setTextViewText(R.id.fin_applet_video_title, mediaTitle)
                setImageViewBitmap(R.id.fin_applet_video_cover, bmp)
            }
            updateRemoteControlView(player)
        }
        // On N and later the custom view is wrapped in the system's decorated style; earlier
        // versions use setContent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.run {
                setStyle(Notification.DecoratedCustomViewStyle())
                setCustomContentView(remoteControlView)
            }
        } else {
            @Suppress("DEPRECIATION_ERROR")
            builder.setContent(remoteControlView)
        }
        notifyBuilder = builder
        notifyBuilder?.build()?.also {
            // The id comes from appId, so each app has one notification, which updateNotify
            // replaces under the same id.
            service.startForeground(appId.hashCode(), it)
            remoteReceiver.subscribeRemoteControl()
        }
    }

    /**
     * This does nothing for a player that is not showing, or when no builder is stored.
     */
    fun updateNotify(player: MediaPlayerProxy) {
        if (player != showingPlayer) {
            return
        }
        notifyBuilder?.let { builder ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                updateRemoteControlView(player)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.run {
                    setCustomContentView(remoteControlView)
                    setStyle(Notification.DecoratedCustomViewStyle())
                }
            } else {
                @Suppress("DEPRECIATION_ERROR")
                builder.setContent(remoteControlView)
            }
            builder.build().also {
                service.startForeground(appId.hashCode(), it)
            }
        }
    }

    companion object {
        private const val TAG = "AppPlayerManager"
        private const val CODE_PAUSE = 1
        private const val CODE_PLAY = 2
        private const val KEY_CODE = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
        private const val ACTION_REMOTE_CONTROL = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
    }

}
