/*
 * Keeps one player context per app, page and player id, each backed by a player that a bound
 * player service provides. createPlayerContext reserves a cache slot at once and fills it either
 * with a reusable context or, once the service is bound, with a new one. While a slot is still
 * empty, obtainPlayerContext and destroyPlayerContext queue their work in onConnectedTasks. That
 * queue is shared with bindService: onServiceConnected stores the binder, runs the queued tasks
 * and clears them.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.PlayerConfig
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.modules.ext.forEachCopy
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.StorageUtil
import java.util.LinkedList

object PlayerServiceManager {

    private const val TAG = "PlayerServiceManager"

    private var playerBinder: IPlayerService? = null
    /**
     * A Wrapper whose player is null marks a context whose creation is still waiting for the
     * service.
     */
    private val playerCache = hashMapOf<Key, Wrapper>()

    /**
     * Any non-empty queue is read as a bind in progress by isConnecting.
     */
    private var onConnectedTasks = LinkedList<Runnable>()

    fun createPlayerContext(
        host: Host,
        pageId: Int,
        playerId: String,
        tag: String? = null,
        original: PlayerContext? = null,
        onGet: (PlayerContext) -> Unit
    ) {
        val applet = host
        val appId = applet.appId
        val key = Key(appId, pageId, playerId)

        // An existing slot ends the call. If its player is still pending, onGet is not called for
        // this request.
        val key2 = playerCache[key]
        if (key2 == null) {
            playerCache[key] = Wrapper()
        } else {
            key2.player?.let { onGet(it) }
            return
        }

        // Reuse an existing player context carrying the same tag instead of creating a new player
        if (original != null && original.isReusable() && tag == original.reuseTag()) {
            playerCache[key]?.player = original
            // Drops the reused context's old key so it stays cached only under the new one, e.g. a
            // context moved from page 3 to page 5 loses its page-3 entry.
            playerCache.remove(Key(appId, original.currentPageId(), original.playerId))

            original.prepareForReuse()
            original.updatePageId(pageId)
            original.updatePlayerId(playerId)
            original.setReused(true)

            onGet(original)
        } else {
            // The slot is filled through the safe call, so if the cache was cleared before the
            // service answered, onGet still receives the context but it is not cached.
            obtainPlayer(host, pageId, playerId) {
                val value = PlayerContext(host, it)
                playerCache[key]?.player = value
                onGet(value)
            }
        }
    }

    fun destroyPlayerContext(appId: String, pageId: Int, playerId: String) {
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]
        if (wrapper != null) {
            // Creation is still pending, so release and removal are queued. Because the creation
            // task was queued earlier, it fills the player before this task releases it.
            if (wrapper.player == null) {
                onConnectedTasks.add(Runnable {
                    wrapper.release()
                    playerCache.remove(key)
                })
            } else {
                wrapper.release()
                playerCache.remove(key)
            }
        }
    }

    fun getPlayerContext(appId: String, pageId: Int, playerId: String): PlayerContext? {
        return playerCache[Key(appId, pageId, playerId)]?.player
    }

    fun obtainPlayerContext(appId: String, pageId: Int, playerId: String, onGet: (PlayerContext) -> Unit) {
        val key = Key(appId, pageId, playerId)
        // Plain let rather than ?.let, so the null case reaches its own branch.
        playerCache[key].let {
            when {
                it == null -> {
                    FLog.d(TAG, "You need call createPlayerContext before obtainPlayerContext")
                }
                it.player == null -> {
                    onConnectedTasks.add(Runnable {
                        getPlayerContext(appId, pageId, playerId)?.let(onGet)
                    })
                }
                else -> {
                    getPlayerContext(appId, pageId, playerId)?.let(onGet)
                }
            }
        }
    }

    /**
     * The player gets a config built from the image loader path before it is handed to the caller.
     */
    private fun obtainPlayer(host: Host, pageId: Int, playerId: String, onGet: (IPlayer) -> Unit) {
        val activity = host.activity
        bindService(activity) { service ->
            val player = service.getPlayer(host.appId, pageId, playerId)
            val imgLoadPath = StorageUtil.getImageLoaderPath(activity)
            player.setup(PlayerConfig(imgLoadPath))
            onGet(player)
        }
    }

    private fun bindService(context: Context, onReady: (IPlayerService) -> Unit) {
        when {
            isReady() -> {
                onReady(playerBinder!!)
            }
            isConnecting() -> {
                onConnectedTasks.add(Runnable {
                    onReady(playerBinder!!)
                })
            }
            else -> {
                // A context that is not an Activity ends the call with nothing queued, so onReady
                // never runs.
                val activity = context as? Activity ?: return
                val ps = PlayerService.getCurrentProcessService(activity)
                val intent = Intent(activity.applicationContext, ps)
                activity.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                // Starting the service as well as binding keeps it running independently of this
                // connection.
                activity.applicationContext.startService(intent)
                // Queuing this task is what makes later callers see isConnecting until the
                // connection arrives.
                onConnectedTasks.add(Runnable {
                    onReady(playerBinder!!)
                })
            }
        }
    }

    fun isReady(): Boolean {
        // A stored binder whose process has died does not count as ready, so the next request
        // binds again.
        return playerBinder?.asBinder()?.isBinderAlive == true
    }

    // Pending tasks mean a bind is already in progress
    private fun isConnecting(): Boolean {
        return onConnectedTasks.isNotEmpty()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = IPlayerService.Stub.asInterface(service)
            try {
                // A failed linkToDeath is only printed; the binder is still stored and used.
                binder.asBinder()
                    .linkToDeath(deathRecipient, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            playerBinder = binder

            onConnectedTasks.forEachCopy {
                it.run()
            }
            // Clearing the queue ends the connecting state, so later bindService calls go through
            // isReady.
            onConnectedTasks.clear()
        }
    }

    private val deathRecipient = IBinder.DeathRecipient {
        MainHandler.post {
            // Cached contexts are dropped without calling release on them.
            playerCache.clear()
            playerBinder = null
        }
    }

    private data class Key(val appId: String, val pageId: Int, val playerId: String)

    private data class Wrapper(var player: PlayerContext? = null) {
        fun release() {
            player?.release()
            player = null
        }
    }
}
