/*
 * Binder for PlayerService that hands out players grouped by app. getPlayer finds or creates the
 * AppPlayerManager for an appId, under a lock, then asks it for the player of the page.
 * ageIncrease steps the age of every manager.
 */
package com.syvonix.lib.applet.media.video.server

import android.os.IBinder
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService

class PlayerBinder(private val service: PlayerService) : IPlayerService.Stub() {

    private val appPlayerManagerMap = HashMap<String, AppPlayerManager>()

    private val deathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {

        }
    }
    fun getService(): PlayerService {
        return service
    }

    init {
        linkToDeath(deathRecipient, 0)
    }

    @Synchronized
    private fun obtainAppPlayerManager(appId: String): AppPlayerManager {
        var appPlayerManager = appPlayerManagerMap[appId]
        if (appPlayerManager == null) {
            appPlayerManager = AppPlayerManager(this, appId)
            appPlayerManagerMap[appId] = appPlayerManager
        }
        return appPlayerManager
    }

    fun releaseAppPlayerManager(appId: String) {
        // AppPlayerManager calls this when it has no players left or its age reaches 15.
        appPlayerManagerMap.remove(appId)
    }

    override fun getPlayer(appId: String, pageId: Int, playerId: String): IPlayer {
        return obtainAppPlayerManager(appId).getIPlayer(pageId, playerId)
    }

    @Synchronized
    private fun ageIncrease() {
        // The loop runs over a copy because AppPlayerManager.ageIncrease can call
        // releaseAppPlayerManager, which removes an entry from the map during the loop.
        val map = HashMap(appPlayerManagerMap)
        for (entry in map.entries) {
            entry.value.ageIncrease()
        }
    }

    companion object {
        private const val TAG = "PlayerBinder"
        const val AGE_CHANGE_PERIOD = 15000L
    }
}
